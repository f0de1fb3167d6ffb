/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded and playing entries for each row. The playlist
 * is either built at once from resource arrays or, when those arrays are expandable, loaded,
 * expanded and saved by the Radio97921_PlaylistManager service, which reports back through local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes all of it. When the audio service connects, the activity either
 * hands its playlist over or adopts the service's equivalent one, and may then autoplay. Track
 * info is fetched by async tasks into fields that the legacy managed dialogs display. Setting a
 * ringtone, notification or alarm sound carries its request through the write-settings screen and
 * the storage permission prompt in pendingRequestCode and pendingTrackIndex.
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
 * Handles clicks on the player buttons, along with the PlaylistAdapter callbacks for row clicks
 * and row context menus, so one instance serves as the listener for all of them.
 */
public class Radio97921 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the legacy managed dialogs used with showDialog and removeDialog. onCreateDialog
	 * builds each dialog once, and onPrepareDialog fills it or starts work every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_CANCELABLE_PROGRESS = 3;

	/**
	 * Codes 1 to 3 do three jobs: they are stored in pendingRequestCode, they are passed as the
	 * runtime permission request code, and they are matched again in onRequestPermissionsResult.
	 * Code 50 is the startActivityForResult code for the system write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Group ids for the row context menu. onContextItemSelected dispatches on the group, and the
	 * menu item id carries the playlist index of the row the menu was opened on.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_CACHE_START = 11;
	private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CACHE_CANCEL = 13;
	private static final int CONTEXT_GROUP_CACHE_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_CLEAR_LAST_PLAYED = 18;
	private static final int CONTEXT_GROUP_CACHE_DELETE = 19;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97921_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running track-info task with interruption, so its callback does not reach a
	 * finished activity. It also stops the blinker, so its runnable stops toggling the time view.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Overridden with an empty body, so the superclass's leave-hint handling does not run for this
	 * activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	private static boolean enabled = true;
	/**
	 * Static, so a single checker is shared by every instance. isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * -1 means no station has been chosen yet. onCreate replaces it with the StationNames default,
	 * and the share paths use it to build the fallback "listening to" text.
	 */
	int stationId = -1;

	/**
	 * Text and scroll offset of the track-info dialog. They live in fields and are written to the
	 * saved-state bundle, so the dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched, and the task doing the fetch. A non-null pendingItem
	 * is saved as "GettingTrackInfo", and the progress dialog's cancel listener and onDestroy
	 * cancel pendingTask.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Read by hasNewUrl. A live stream whose URI equals this value skips the network status
	 * lookup.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the track arrays must be expanded by the playlist manager service. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once
	 * refreshPlaylistView or the service connection has decided whether to start playback.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending remembers a request to show the refresh action before the menu item exists,
	 * and onCreateOptionsMenu replays it. needRefresh decides whether the refresh item stays in
	 * the menu at all.
	 */
	private boolean refreshPending, needRefresh;
	private CacheLoadState cacheLoadState;
	/**
	 * Set in onServiceConnected and cleared on disconnect or destroy. Nearly every handler checks
	 * it for null, because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the result of bindService. When true, onStop must unbind cacheConnection.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept. Each state broadcast cancels the previous task before
	 * starting a new one.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * True while the track-info dialog should be shown. The OK button and the cancel listener
	 * clear it, and onPrepareDialog fills the dialog's views only while it is true.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Both fields are -1 when nothing is pending. They carry a sound request across the
	 * asynchronous write-settings and permission steps, because the dialog callbacks cannot take
	 * arguments.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	private String statusText;
	/**
	 * serviceBinding is true from bindService until onServiceConnected sets serviceBound. onStart
	 * checks both so it never binds twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu offers and which groups
	 * onContextItemSelected acts on. With these initial values, only track info and share appear.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped by the blinker on each tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity.
	 * showTrackInfo relies on this to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" intent extra, or -1 when there is none. It is consumed once,
	 * either by refreshPlaylistView or by the service connection.
	 */
	private int autoPlayTrack = -1;


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Called once per dialog id until removeDialog discards it. The track-info dialog keeps its
	 * inflated view in trackInfoView so onPrepareDialog can fill it again on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog and onSaveInstanceState look up the dialog's
			// children through it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			// Both ways of closing the dialog clear showingTrackInfo, so a later recreation does
			// not bring the dialog back.
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;

		case DIALOG_CANCELABLE_PROGRESS:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next request builds a fresh one. Without this, the fetch's callback would still
			// open the info dialog after the user had cancelled.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true); // parm is mayInterruptIfRunning.
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_CANCELABLE_PROGRESS);
					}
				}
			});
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog call, before the dialog appears. For the info dialog it copies the
	 * fields into the views. For the progress dialog it starts the fetch whose callback later
	 * opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String url, fileName;
		TextView text;
		View headerView, lineView;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// While showingTrackInfo is false the views are left untouched, so they keep the text
			// from the previous fill.
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				// A null or empty title shows the track_has_no_title string, so the dialog is
				// never left without a title.
				if (text != null) {
					text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows or hides its heading, divider and text together, so
				// an empty value leaves no stray heading. For example, an artist of "" sets all
				// three artist views to GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Album
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Year
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Live stream info from Shoutcast
				headerView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Description
				headerView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out.
						// Scrolling earlier would be clamped to the old content height.
						// trackInfoScrollY is 0 for a new fetch and keeps the saved offset after
						// recreation.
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
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_CANCELABLE_PROGRESS:
			// Copied to a local, because the fields are reset while tasks and callbacks run.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is fetched only when its URI differs from lastBadUrl. For a matching
				// URI the dialog is shown straight away with TrackInfo2.empty().
				if (item.type.isLiveStream()) {
					url = item.uri;
					if (hasNewUrl(url)) {
						pendingItem = item;
						// The listener receives this activity and the item, and reports the result
						// back. pendingTask is stored so a cancel or onDestroy can stop the
						// request.
						final StreamInfoTask task = new StreamInfoTask(
								new Radio97921StreamInfoListener(this, item));

						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoCallback listener = new Radio97921TrackInfoCallback(this, item);

					// Assets are opened by path, with the playlist folder in front when it is
					// non-empty. For example, folder "Radio" and uri "a.mp3" open "Radio/a.mp3",
					// while a null or empty folder opens "a.mp3".
					if (item.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(
								listener);
						pendingTask = task;
						try {
							fileName = item.uri;
							if (playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder)) {
								fileName = playlist.folder + "/" + fileName;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio97921ShowInfoRunnable(this, item));
							}
						}
					} else {
						// Any other non-live item has its metadata read from its URI by a
						// StreamMetadataTask that reports to the same callback.
						final StreamMetadataTask task = new StreamMetadataTask(
								listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so Radio97921ErrorRunnable is
				// posted for this activity.
				if (handler != null) {
					handler.post(new Radio97921ErrorRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Displays MP3 file metadata and info provided by the Shoutcast server.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Pending state is cleared first, so a cancel arriving after the result has nothing left
		// to cancel. The dialog work is posted to handler, so it runs on the activity's thread
		// even when a task callback calls this method.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					String s, CRLF;

					// The progress dialog is removed before the info dialog is shown, so the two
					// are never on screen together.
					removeDialog(DIALOG_CANCELABLE_PROGRESS);
					// TrackInfo2.empty() is compared by reference. A null or empty info gives just
					// the item title and no Shoutcast section.
					if (info != null && info != TrackInfo2.empty()) {
						CRLF = System.getProperty("line.separator");
						// With item.title "Radio" and song title "Song", the title becomes
						// "Radio", two line separators, then "Song". An empty song title leaves
						// just "Radio".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + CRLF
								+ CRLF + info.getSongTitle() : item.title;
						// Builds one line each for online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, joined by the
						// platform line separator.
						s = getString((info.online != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ CRLF
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + CRLF + getString(
								R.string.metadata_peak_listeners, info.peakListeners) + CRLF
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners) + CRLF + getString(
								R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						s = "";
					}

					trackInfoShoutcast = s;
					// Artist, album and year are cleared, so their sections hide. The description
					// comes from the item, and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Compares a stream URL to the last one whose status lookup failed.
	 * 
	 * @param _url
	 *            The URL with which to compare.
	 * @return TRUE if the URL differs, FALSE if it matches or is null.
	 */
	private boolean hasNewUrl(String _url) {
		boolean b = false;

		if (_url != null) {
			// A null lastBadUrl counts every non-null URL as new, because equals(null) is false.
			b = !_url.equals(lastBadUrl);
		}

		return b;
	}

	/**
	 * The mode is written to the activity's playlist and to the service's playlist, which may be
	 * separate objects. It is then stored by enum name under "PLAYLIST_MODE", and a non-empty
	 * message is shown as a toast.
	 */
	private void setPlayMode(final Playlist.ShuffleMode mode, final String msg) {
		Playlist plist;

		plist = playlist;
		if (plist != null) {
			plist.shuffleMode = mode;
		}

		plist = (audioService != null) ? audioService.getPlaylist()
				: null;
		if (plist != null) {
			plist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum constant's name. commit writes synchronously before the toast
				// appears.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service gets the mode through its own setter rather than by writing its playlist's
	 * field. The activity's playlist field and the preference under "REPEAT_MODE" are then updated
	 * the same way as in setPlayMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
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

	/**
	 * OK and Cancel share a single click listener, so the listener must switch on the button id.
	 * Back or a touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String msg,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Determines whether this app may modify system settings, which is
	 * required to set system sounds.
	 * 
	 * @return TRUE if the app may write system settings, FALSE if not.
	 */
	private boolean canWriteSettings() {
		boolean b = true;
		// Below API 23 there is no runtime check, and the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			b = Settings.System.canWrite(this);
		}

		return b;
	}

	/**
	 * Continues the process of obtaining the Storage permission required to
	 * save a ringtone, alarm or notification sound file.
	 * 
	 * @param requestCode
	 *            An int representing the type of setting that is pending:
	 *            1=ringtone, 2=notification, 3=alarm.
	 * @param trackIndex
	 *            Index of the item in the playlist.
	 */
	private void requestStoragePermission(final int requestCode,
			final int trackIndex) {
		// Stored before any dialog or prompt appears, so the asynchronous callbacks and
		// onRequestPermissionsResult know which sound to set for which track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the explanation is shown first. OK requests the permission
			// with the stored code, and any other button or a cancel resets the pending pair to
			// -1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio97921.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// requestCode doubles as the permission request code, so
				// onRequestPermissionsResult receives 1, 2 or 3 and picks the sound type.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else { // Permission was granted.
			// Already granted: the sound is set now and the pending pair is cleared, since no
			// callback will arrive.
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onClick(View v) {
		int id;

		if (v != null) {
			id = v.getId();
			// The playlist is handed to the service before the play intent is sent. startService
			// keeps playback running after the activity unbinds. The track index is the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(
							"com.ixlevan.usaflorida.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the local current index moves, and the list is redrawn so
				// the highlighted row follows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL. With no playlist, the current mode comes from getPlayMode.
				if ((playlist != null ? playlist.shuffleMode : getPlayMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
				// is taken as OFF, so the first press selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				}
			}
		}
	}

	
	/**
	 * Notifies the activity when an item is clicked.
	 * 
	 * @param _index
	 *            The view's index in the list.
	 */
	@Override
	public final void onItemClick(final int _index) {
		// A negative index, such as a row with no adapter position, is ignored.
		if (_index < 0) {
			return;
		}

		playTrack(_index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Entries are added only for a valid index. A null item gets the generic header and no
		// track-info entry. The ringtone entry also requires telephony, because a device without
		// phone service has no ringtone to set.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(CONTEXT_GROUP_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and the permission is checked again. If writing is now
		// allowed, the saved request moves on to the storage permission step. Otherwise the
		// request is dropped. Every request code still reaches super.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;
		int id, groupId, reqCode;
		AudioItem audioItem;
		PendingIntent autoPlayIntent, loadIntent;

		id = item.getItemId();
		// An item id of -1 does not come from the row menu, so it goes straight to super.
		if (id != -1) {
			groupId = item.getGroupId();
			if (groupId == CONTEXT_GROUP_TRACK_INFO) {
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_CANCELABLE_PROGRESS);
					}
				}
			} else {
				// Setting a sound is two steps. First the app needs write-settings access on API
				// 23 and up, then the storage permission. The menu item's id is the track index
				// given in onCreateItemContextMenu.
				switch (groupId) {
				case CONTEXT_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, id);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, id);
						}
					}
					break;

				case CONTEXT_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION, id);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, id);
						}
					}
					break;

				case CONTEXT_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM, id);
						} else {
							requestWriteSettings(REQUEST_ALARM, id);
						}
					}
					break;

				case CONTEXT_GROUP_SHARE:
					intent = null;
					if (shareAllowed) {
						if (playlist != null) {
							final AudioItem audioItem2 = playlist.getItem(id);
							if (audioItem2 != null) {
								// describeTrack returns "" only when the item has neither a title
								// nor a URI. The share text then falls back to the station name.
								String s = describeTrack(audioItem2);
								if (s.length() == 0) {
									s = getString(R.string.listening_to,
											StationNames.getName(this,
													stationId));
								}

								intent = new Intent(
										Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, s);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Both groups start playback of the selected index the same way a row click does.
				case CONTEXT_GROUP_CACHE_PLAY:
				case CONTEXT_GROUP_PLAY:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_GROUP_CACHE_START:
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						// Only remote items that are not live streams can be cached, since a live
						// stream has no end to download.
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream()) {
							// A fresh request code from IdGenerator keeps this PendingIntent from
							// matching, and so reusing, an earlier one built from an equal intent.
							reqCode = IdGenerator.next();
							String text;
							String streamUri = audioItem.uri;

							// This play intent carries the track index, player type 3, playlist
							// id, playlist manager prefix and title. It is handed to the cache
							// service as the autoplay intent.
							final Intent playIntent = new Intent(
									"com.ixlevan.usaflorida.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra(
									"com.ixlevan.usaflorida.extra.TRACK_INDEX", id);
							playIntent.putExtra(
									"com.ixlevan.usaflorida.extra.PLAYER_TYPE",
									3);
							if (playlist != null) {
								playIntent.putExtra(
										"com.ixlevan.usaflorida.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent
									.putExtra(
											"com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
											Radio97921_PlaylistManager
													.getPrefix());
							text = audioItem.title;
							if (text != null && !text.isEmpty()) {
								playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE",
										text);
							}

							// A PendingIntent that asks the playlist manager to load
							// "Radio97921_playlist.json" is attached to the play intent, so a
							// later play request can also get the playlist reloaded.
							final Intent loadServiceIntent = Radio97921_PlaylistManager
									.createLoadIntent(this, "Radio97921_playlist.json");
							loadIntent = PendingIntent.getService(this,
									IdGenerator.next(), loadServiceIntent, 0);
							playIntent.putExtra(
									"com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
									loadIntent);

							autoPlayIntent = PendingIntent.getService(this,
									reqCode, playIntent, 0);
							if (autoPlayIntent != null) {
								// When the cache service is bound it is called directly. Otherwise
								// it is started with a DOWNLOAD intent carrying the same URI, the
								// autoplay flag and the autoplay intent as extras.
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(
													streamUri,
													false,
													true,
													autoPlayIntent);
								} else {
									final Intent downloadIntent = new Intent(
											"com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent
											.putExtra(
													"com.ixlevan.usaflorida.extra.FROM_URI",
													streamUri);
									downloadIntent.putExtra(
											"com.ixlevan.usaflorida.extra.AUTOPLAY",
											true);
									downloadIntent
											.putExtra(
													"com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case CONTEXT_GROUP_CACHE_DOWNLOAD:
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						// Downloads without autoplay, through the same bound-or-intent choice as
						// the cache-and-play group.
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								intent = new Intent(
										"com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ixlevan.usaflorida.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.ixlevan.usaflorida.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_GROUP_CACHE_CANCEL:
					// Cancelling needs the bound cache service. There is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case CONTEXT_GROUP_CACHE_DELETE:
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteEntry(audioItem.uri);
							} else {
								intent = new Intent(
										"com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ixlevan.usaflorida.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_GROUP_PAUSE:
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds. Autoplay is turned off first so the service does not move
					// on by itself.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService
									.setAutoPlay(false);
							startService(new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService
									.setAutoPlay(false);
							startService(new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_GROUP_CLEAR_LAST_PLAYED:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// On the service's current track, the service is reset as well as the
						// cache entry's int being set to 0. On any other row, only the cache entry
						// is set, and only when the cache service is bound. The list is redrawn
						// only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService
									.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null) {
								audioCacheService.setEntryInt(
										playlist.getUri(id), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setEntryInt(
									playlist.getUri(id), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
				}
			}

			// Any handled group returns true. Unknown groups have already returned through the
			// default branch.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the share text for a track. For example, title "Song", artist "Ann" and year "1999"
	 * give "Song (Ann, 1999)". Parts left empty are skipped along with their commas, and a remote
	 * item gets a space and its URI appended. With no title the URI stands in. A non-empty result
	 * is wrapped in the listening_to string; an empty one is returned as it is.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String s = "";
		boolean hasAlbum, hasArtist, hasYear;

		if (audioItem != null) {
			s = audioItem.title;
			// Every non-empty part after the title follows the first one with ", ". For example,
			// artist "" with album "Hits" and year "1999" gives "Song (Hits, 1999)".
			if (s != null && s.length() > 0) {
				String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}

					s += ")";
				}

				// A remote item gets its URI after a space, so the shared text points at the
				// stream.
				if (audioItem.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}

					s += audioItem.uri;
				}
			} else {
				s = audioItem.uri;
				if (s == null || s.length() == 0) {
					s = "";
				}
			}
		}

		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97921_activity_title);

		// The controls layout is swapped into the stub. NO_ID lets the inflated root keep the id
		// from its own layout instead of taking a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View l = stub.inflate();

			if (l != null)
				;
			else {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached, and this activity is their single
		// click listener.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A station id still at -1 means none was chosen, so the default station is used.
		if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		boolean trackInfoDialogShowing = false;

		// A saved pendingItem means a fetch was running when the activity went away. That forces a
		// fresh playlist load further down.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoDialogShowing = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back in the title view right away, before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay is armed only on a fresh launch that did not come from a notification. For
		// example, a launch with AutoPlayTrack 2 and no saved state keeps index 2, while a
		// rotation clears it to -1.
		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent
					.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;
		if (!autoPlayPending) {
			autoPlayTrack = -1;
		}

		// If the manager is idle, an expandable playlist is loaded through the service and a plain
		// one is built here from the resource arrays. If the manager is busy, its result arrives
		// later by broadcast.
		if (!Radio97921_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Radio97921_track_types,
							R.array.Radio97921_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Max age is 0 when the track-info dialog was showing or fetching. Otherwise it is
				// 86,400,000 ms, which is 24 hours.
				long maxAge = showingTrackInfo || trackInfoDialogShowing ? 0
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Create and populate the Playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.path = "Radio97921/radio_playlist_8";
				builder = builder.addTracks(this,
								R.array.Radio97921_track_files,
								R.array.Radio97921_track_titles,
								R.array.Radio97921_track_descriptions,
								R.array.Radio97921_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlayMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				// A playlist built here needs no manager, so the view is filled right away.
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Only on a fresh start, because after recreation these flags were already
				// restored from the bundle.
				needRefresh = playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio97921_track_types,
								R.array.Radio97921_track_files);
			}

			if (Radio97921_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to read the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;

		// When share is visible it is forced into the toolbar with its icon. Otherwise it is
		// removed from the menu.
		if (shareVisible) {
			item = menu.findItem(R.id.share);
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

		// The refresh item is kept only when needRefresh is set. It is stored so showRefreshAction
		// can expand it, and a request made before the menu existed is replayed here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		String s;
		final Intent intent;
		int id = item.getItemId();
		// b records whether the item was handled here. Unhandled items go to super.
		boolean b = false;

		switch (id) {
		case R.id.goto_current_track:
			b = true;
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			b = true;
			// The list state is saved before the manager rebuilds the playlist, so the scroll
			// position can be restored afterwards.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				b = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				b = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				b = true;
			}
			break;

		case R.id.share:
			b = true;
			s = "";
			// When the service has a track, its now-playing text is used unless it is empty or
			// equals the no_track string, and a remote current item adds its URI. Without a track,
			// the local playlist's current item is described instead.
			if (audioService != null
					&& audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}

					s += audioItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						s = describeTrack(audioItem);
					}
				}
			}

			// Any empty result falls back to "listening to" the station name.
			if (s.length() == 0) {
				s = getString(R.string.listening_to,
						StationNames.getName(this, stationId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(intent);
			break;

		case R.id.shuffle_mode_off:
			// b stays false, so super also receives the shuffle items.
			b = false;
			setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			b = false;
			setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			b = true;
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		}

		if (!b) {
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause, so they survive the
		// activity being killed in the background.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		// The track comes from pendingTrackIndex, which was set when the request began. An empty
		// grantResults, as from an interrupted request, counts as denied. The pending pair is
		// cleared for every request code.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted.
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status triggers another expansion,
		// and SAVED reloads with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio97921_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change. onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Put the current Audioitem into the Bundle.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so the restored dialog opens at the same
		// place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These keys must match those read back in onCreate.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reloaded on every start, so a changed player preference takes effect.
		streamType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. serviceBinding blocks a
		// second bind while the first is still waiting for its connection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// A false result leaves the flag false, so onStop does not unbind a connection that
			// was never made.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register a Broadcast Receiver to receive messages from the AudioService.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// clears the field, so the pairs stay balanced.
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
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

		// Register a Broadcast Receiver to handle results from the SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until audioService is set and holds this playlist. After a fresh bind, the
		// UI is updated again from onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist if needed, cancels the cache task, unbinds from the
	 * AudioService and unregisters the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio97921_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still in progress is unbound too, so the pending connection is released.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removes the progress callbacks queued on the time view, so no updates run while the
		// activity is stopped.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Clearing the cached title view makes the next updatePlaybackUi fill in the title again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int _swatch,
			final int _contrastingColor) {
		// A swatch of -1 leaves the controls background unchanged. The contrasting colour is
		// applied either way.
		if (_swatch != -1) {
			toolbarColor = _swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(_contrastingColor);
	}

	/**
	 * Applies the theme color to the opaque toolbar.
	 * 
	 * @param _profileColor
	 *            An ARGB int having one byte each for alpha, red, green and
	 *            blue, which determines the text, icon and progress indicator
	 *            colors. If this value is -1, we try to get the color from the
	 *            R.attr.toolbar_theme color sequence in the style.
	 */
	@SuppressWarnings("ResourceType")
	private void applyThemeColor(final int _profileColor) {
		ImageView imageView;
		TextView textView;

		int t;

		// With -1 and no toolbar theme attribute, themeColor keeps its previous value.
		if (_profileColor == -1) {
			t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (t != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, t));
			}
		} else {
			themeColor = _profileColor;
		}

		// The accent colour defaults to the theme colour and is replaced by the theme's accent
		// when the attribute resolves.
		accentColor = themeColor;
		t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (t != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, t), themeColor);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and paints it entirely in themeColor.
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Checks to see if the external storage is mounted.
	 * 
	 * @return True if the storage is mounted, false if not.
	 */
	private static boolean isExternalStorageMounted() {
		// Ringtone files are written to external storage, so setRingtone checks this first.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		// Stored so onActivityResult can resume the request after the system settings screen
		// closes.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings page for this package. The result comes
							// back to onActivityResult with code 50.
							intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));

							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS_PERMISSION);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showToast(final String _msg) {
		// Null or empty messages are ignored.
		if (_msg != null && _msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(_msg);
				toast.show();
			}
		}
	}

	/**
	 * Determines whether or not this device has phone service.
	 * 
	 * @return TRUE if the device has phone service, FALSE if not.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only an explicit
		// PHONE_TYPE_NONE returns false.
		return telMgr == null
				|| telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Initiates the process of setting the selected track as a ringtone,
	 * notification sound or alarm sound.
	 * 
	 * @param index The audio item's index in the playlist.
	 * @param requestCode The ringtone type indicator.
	 */
	private void setRingtone(final int index, final int requestCode) {
		final AudioItem audioItem;

		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony when the type is a ringtone. Each failure shows its own toast. Here
		// requestCode holds a RingtoneManager type, not a request code.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				audioItem = playlist.isValidIndex(index) ? playlist
						.getItem(index) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasPhoneService()
								|| requestCode != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService receives the item, the playlist folder and the
							// type, and reports back through the broadcasts that
							// SetRingtoneReceiver listens for.
							final Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE",
									requestCode);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneLabel(requestCode)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(requestCode)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Displays the formatted playback time.
	 * @param time The formatted time to be displayed.
	 */
	private void setCurrentTime(final String time) {
		// The view is looked up lazily and cached. onStop does not clear it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Puts the playlist into service, then starts it playing.
	 */
	private void playTrack(final int index) {
		final Intent intent;
		AudioItem audioItem = null;
		PlaylistAdapter adapter;

		if (playlist != null) {
			// The local current index moves even when no service is bound, so the list highlight
			// follows the tap.
			playlist.setCurrentIndex(index);
		}

		// The item is read through the adapter, so an index the adapter cannot resolve plays
		// nothing.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem != null) {
			// Put the playlist in the service.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService
						.setAutoPlay(false);

				// Start the service so it keeps playing when we finish the activity.
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// The play intent carries the index, so the service starts at the tapped track.
				intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
				startService(intent);

				// Bind to the service so we can interact with it.
				trackTitleView = null;
				// The play intent is reused for binding when no bind is active. Otherwise the UI
				// is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Updates the title text view when playback starts or the current track
	 * changes.
	 * @param _title
	 */
	private void setTrackTitle(final String _title) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can store it.
		statusText = _title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(_title);
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean b = false;

		// True only when the service holds a playlist with the same tracks as this one, as judged
		// by isSameAs.
		b = audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());

		return b;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, so the shuffle and repeat modes are kept across launches. The
		// activity-private getPreferences file holds only the list state.
		return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gets a string value representing the type of the requested ringtone.
	 * 
	 * @param _type
	 *            An int value specifying the type of ringtone for which to
	 *            return a label string resource. Valid values are:
	 *            RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM.
	 * @return A string containing 'ringtone', 'notification sound', or 'alarm
	 *         sound'.
	 */
	private String getRingtoneLabel(final int _type) {
		int resId = 0;

		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		switch (_type) {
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
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(_type));
		}

		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		final String s = "Radio";
		return s.toLowerCase() + "_event";
	}

	/**
	 * Reconciles cache entries with local files and with the service's playback state off the UI
	 * thread, and returns whether any entry changed. activity must be set before execute, since
	 * doInBackground reads the playlist and both services from it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97921 activity;

		// Called from the UI thread.
		@Override
		protected final void onCancelled() {
		}

		// Runs on a background thread.
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Queued downloads are started only when NetworkState allows downloading.
				boolean allowAutoDownload = NetworkState.isDownloadAllowed();
				AudioItem playlistItem, serviceItem;

				// Find out what is currently playing in the service.
				if (audioService != null) {
					final boolean playingThisPlaylist = playlist
							.isSameAs(audioService.getPlaylist());

					// When the service plays a different list, AudioItem.empty() is the comparison
					// item, so no row is treated as the service's current item.
					if (playingThisPlaylist) {
						serviceItem = audioService.getCurrentItem();
					} else {
						serviceItem = AudioItem.empty();
					}

					final int size = playlist.size();
					String from;
					CacheItem cacheItem;
					CacheItem.CacheState cacheState;
					boolean isServiceItem;

					// The loop checks isCancelled on each pass, so a newer state broadcast stops
					// this sweep early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							from = playlistItem.uri;
							isServiceItem = playlistItem.isSameAs(serviceItem);
							if (audioCacheService.isLoaded(from)) {
								cacheItem = audioCacheService
										.getCacheItem(from);
								// A cached entry keeps its flag only while its local file exists. A
								// missing file name, an empty file name or a deleted file all clear
								// the flag.
								if (cacheItem.pinned) {
									if (!(audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
											audioCacheService
													.getLocalPath(cacheItem.fileName))
											.exists())) {
										audioCacheService.setEntryFlag(from,
												false);
										changed = true;
									}
								} else {
									// A downloaded entry that lost its flag gets the flag back
									// only if its file is present. Otherwise its
									// status drops to NONE so it can be downloaded again.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(
														audioCacheService
																.getLocalPath(cacheItem.fileName))
														.exists()) {
											audioCacheService.setEntryFlag(
													from, true);
										} else {
											audioCacheService.setStatus(from,
													CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								// A QUEUED entry starts downloading when allowed, but only for a
								// remote item that is not a live stream. Otherwise a PLAYING or
								// STREAMING entry that is not the service's current track becomes
								// STOPPED. For example, row 3 marked PLAYING while the service
								// plays row 5 is reset.
								cacheState = cacheItem.state;
								if (allowAutoDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isRemote()) {
										if (!playlistItem.type.isLiveStream()) {
											audioCacheService.download(playlistItem.uri);
										}
									}
								} else {
									if (cacheState == CacheItem.CacheState.PLAYING
											|| cacheState == CacheItem.CacheState.STREAMING) {
										if (!playingThisPlaylist
												|| !isServiceItem) {
											audioCacheService.setStatus(from,
													CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player, so its row matches the actual playback.
							if (playingThisPlaylist && isServiceItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService
												.setStatus(from,
														CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(from,
												CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(from,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // Service is not running or is not bound.
					// Without a service, only the file checks run. Playback statuses are left
					// unchanged.
					String from;
					CacheItem cacheItem;
					final int totalItems = playlist.size();
					for (int i = 0; i < totalItems && !isCancelled(); i++) {
						playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							from = playlistItem.uri;
							if (audioCacheService.isLoaded(from)) {
								cacheItem = audioCacheService
										.getCacheItem(from);
								if (cacheItem.pinned) {
									if (!(audioCacheService != null
													&& cacheItem.fileName != null
													&& cacheItem.fileName.length() > 0 && new File(
													audioCacheService
															.getLocalPath(cacheItem.fileName))
													.exists())) {
										audioCacheService.setEntryFlag(from,
												false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(
														audioCacheService
																.getLocalPath(cacheItem.fileName))
														.exists()) {
											audioCacheService.setEntryFlag(
													from, true);
										} else {
											audioCacheService.setStatus(from,
													CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
		}

		// Called from the UI thread.
		@Override
		protected final void onPostExecute(final Object _result) {
			RecyclerView.Adapter adapter;

			// The list is redrawn only when the task was not cancelled and something changed.
			boolean b = ((Boolean) _result).booleanValue();
			if (!isCancelled() && b && activity.recyclerView != null) {
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the playlist to persistent storage.
	 */
	private void savePlaylist() {
		Intent intent;

		// The playlist is handed over through the manager's static setLoadedPlaylist before the
		// SAVE intent starts it, so the service finds the playlist when the intent arrives.
		intent = new Intent("com.ixlevan.usaflorida.Radio97921.PlaylistManager.action.SAVE", null,
				this, Radio97921_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME",
				"Radio97921_playlist.json");
		Radio97921_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Instructs the PlaylistManager service to load the playlist.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		// The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Not-loaded
		// triggers an expansion.
		final Intent intent = new Intent(
				"com.ixlevan.usaflorida.Radio97921.PlaylistManager.action.LOAD", null, this,
				Radio97921_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97921_playlist.json");
		intent.putExtra(
				"com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * Instructs the PlaylistManager service to build the playlist.
	 */
	private void expandPlaylist() {
		Intent intent;

		intent = new Intent("com.ixlevan.usaflorida.Radio97921.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97921_PlaylistManager.class);

		// Create and populate the playlist in the PlaylistManager.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.path = "Radio97921/radio_playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio97921_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra(
				"com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97921_track_files);
		intent.putExtra(
				"com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97921_track_titles);
		intent.putExtra(
				"com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97921_track_descriptions);
		intent.putExtra(
				"com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97921_track_types);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97921_playlist.json");
		intent.putExtra(
				"com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// hides it.
		showRefreshAction();
	}

	/**
	 * Updates the playlist view with the contents of the playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Create or update the adapter
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as its click, context-menu and item
			// listener. Later calls only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_radio97921));
			((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			boolean playingThisOne;

			// If the activity has just started, start playing the first track
			// unless the user navigated here from a notification or issued
			// an intent to play a particular track in the list.
			if (autoPlayTrack >= 0) {
				// Playback starts only when the service is stopped, or paused on a different list,
				// so an existing session is not interrupted. For example, a service paused on this
				// same playlist keeps its place.
				playingThisOne = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisOne)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				playingThisOne = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisOne)) {
					playTrack(0);
				}
			} else { // We don't want to autoplay a track.
				return;
			}

			// Reached only after one of the autoplay branches, so the fresh-launch autoplay
			// happens at most once.
			autoPlayPending = false;
		}
	}

	/**
	 * Returns the play mode that will be used when the playlist is created.
	 * 
	 * @return A ShuffleMode enum value.
	 */
	private Playlist.ShuffleMode getPlayMode() {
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
	 * Retrieves the index of the first visible item in the playlist view, then
	 * scrolls the view to that position.
	 */
	private void restoreScrollPosition() {
		// getPreferences is private to this activity. A missing listIndex scrolls to the first
		// row.
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first visible list position, the player state and the current
	 * track index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as when no row is fully visible, is stored as 0.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * Makes the refresh button visible or sets up a flag so that gets
	 * displayed in the toolbar when the menu is prepared.
	 */
	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in refreshPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Hides the refresh button in the toolbar.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	private void updatePlaybackUi() {
		// Acts only when the service holds this playlist, so another list's state never shows
		// here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only while the view reference is unset. Callers clear it to
				// force a refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				// A position of -1 shows "0:00".
				String formattedTime = pos != -1 ? TimeFormatter
						.format(pos) : "0:00";
				setCurrentTime(formattedTime);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// The callback is removed before posting, so repeated calls never queue
						// more than one updater on the view.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			boolean playing = audioService.isPlaying();
			updateControls(playing);
		}
	}

	/**
	 * Updates the Play and Pause buttons.
	 */
	private void updateControls(boolean playing) {
		// Pause shows only while this playlist is playing. In every other case, Play shows.
		boolean b = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (b) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (b) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives state, position, now-playing text and error broadcasts from the
	 * AudioService and updates the user interface accordingly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Called from the UI thread.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String s;
			final String action = intent.getAction();

			// Broadcasts for a playlist other than this one are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlaybackState constant for valueOf to
				// resolve it.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updateControls(true);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");

					updateControls(false);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// When stopped, the title is cleared unless it is unset or already the
					// no_track text.
					if (statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
					} else {
						setTrackTitle("");
					}

					break;

				case Playing:
					updatePlaybackUi();
					updateControls(true);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updateControls(false);
					if (blinker != null) {
						// While paused, the time text blinks.
						blinker.start();
					}
					break;
				}

				// Every state change restarts the cache sync. The previous task is cancelled so
				// two sweeps never run at once.
				if (audioCacheService != null) {
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					cacheTask.activity = Radio97921.this;
					cacheTask.execute();
				}

				// Redrawn so each row's state reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter
							.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter
							.format(seekPosition));
				}
			} else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				s = intent
						.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped and a real title is
				// shown, new text clears the title instead.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}

				setTrackTitle(s);
			} else if ("com.ixlevan.usaflorida.broadcast.ERROR"
					.equals(action)) {
				s = intent
						.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Called from the UI thread.
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * This Broadcast Receiver receives messages from the
	 * SetRingtoneService when a new file has been set as the ringtone.
	 * 
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Called from the UI thread.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone was set.
			} else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
				// Error while setting ringtone.
			}
		}
	}

	/**
	 * This Broadcast Receiver receives messages from the Playlist Manager
	 * Service when a playlist has been loaded, expanded or saved, or when an
	 * error occurred.
	 * 
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Called from the UI thread.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String s;

			final String action = intent.getAction();

			if ("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so the comparison uses the old
				// list. A service with no playlist counts as playing this one.
				boolean playingThisOne = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlayMode();
				// The loaded list gets repeat OFF and the stored shuffle mode, is synced with the
				// service, shown and saved back to the file.
				final Playlist p = Radio97921_PlaylistManager
						.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();

					if (playingThisOne) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// If this playlist is paused in the service, make the current time blink.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThisOne = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlayMode();
				final Playlist p = Radio97921_PlaylistManager
						.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);

					refreshPlaylistView();
					if (playingThisOne) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist was returned, so the refresh action never stays
				// expanded.
				hideRefreshAction();
			} else if ("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Playlist was saved successfully.
			} else if ("com.ixlevan.usaflorida.Radio97921.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				s = intent
						.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}

		/**
		 * Syncs the loaded playlist's current track and state with the
		 * service's playlist, then puts the loaded playlist in the service.
		 */
		private void applyLoadedPlaylist(final Playlist loaded) {
			if (audioService != null && loaded != null) {
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null) {
					// If the service already holds the activity's own playlist object, only the
					// playback state is copied. A service list with different tracks makes the
					// method return without touching the service.
					if (!serviceList.equals(playlist)) {
						if (!serviceList.isSameAs(loaded)) {
							return;
						}

						// The service's index is used when its item matches the service's current
						// item. Otherwise the loaded list is searched for that item, then for its
						// URI. For example, index 4 in the service with the item at position 2 in
						// the loaded list gives 2.
						int index = serviceList.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
								audioService.getCurrentItem())) {
							final AudioItem current = audioService.getCurrentItem();
							if (current != null) {
								index = loaded.indexOf(current);
								if (index == -1) {
									index = loaded.indexOfUri(current.uri);
								}
							} else {
								index = -1;
							}
						}

						if (loaded.isValidIndex(index)) {
							loaded.setCurrentIndex(index);
						}
					}

					// The loaded list takes the service's playback state, and then replaces the
					// service's playlist.
					loaded.playbackState = audioService.getState();
				}

				audioService.setPlaylist(loaded);
				audioService.playerType = 3;
			}
		}
	}

	/**
	 * Makes the current time text blink while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			// Each tick flips visibility, and titleBlinkOn records which state comes next.
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(titleBlinkOn ? View.VISIBLE
								: View.INVISIBLE);

				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and current time as the current track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Reposts itself every 1000 ms while the service is playing, on the seek bar when
			// there is one and on the time view otherwise. A position of -1 shows "0:00".
			int seekPosition = -1;

			if (audioService != null) {
				if (seekBar != null) {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Call onServiceConnected() when the service is bound and call
	 * onServiceDisconnected if the service is unbound (Android calls this
	 * automatically if the service goes away unexpectedly for some reason).
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				final ComponentName className, final IBinder service) {
			// The binder is a ServiceBinder, and its serviceRef holds the service instance.
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				// If this playlist is paused in the service, make the current time blink.
				if (audioService
						.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// Put this playlist in the service, or take over the service's
				// playlist if it holds the same tracks.
				final Playlist serviceList = audioService
						.getPlaylist();
				// An empty service gets this playlist. A service holding the same tracks has its
				// list adopted instead, so the activity and the service share a single object for
				// the current index and state.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService
							.playerType = 3;
					audioService
							.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serviceList)) { // If we have the service's list
						playlist = serviceList;
						audioService
								.playerType = 3;
						audioService
								.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						// Replace the adapter's playlist reference with this playlist.
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// Uses the same autoplay rule as refreshPlaylistView. Both autoplay fields are
				// cleared afterwards, so only one of the two paths starts playback.
				final boolean autoPlayAllowed = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (autoPlayAllowed) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (autoPlayAllowed) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the audio connection state is cleared. binding stays as it is until onStop.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Call onServiceConnected() when the service is bound and call
	 * onServiceDisconnected if the service is unbound (Android calls this
	 * automatically if the service goes away unexpectedly for some reason).
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				final ComponentName className, final IBinder service) {
			// The service reference is handed to the adapter, so rows can show each entry's cache
			// state.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceRef.get();
			cacheServiceBound = true;

			// Tell the AudioCacheService which cache files to use for this
			// activity.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadInBackground("Radio97921_cache.dat");

			// The adapter may not exist yet. refreshPlaylistView then passes it the service when
			// it creates the adapter.
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The service reference and the holder are cleared. The flag stays set until onStop
			// unbinds.
			audioCacheService = null;
			cacheLoadState = null;
		}
	};

}

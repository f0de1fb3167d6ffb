/*
 * Runs a radio playlist screen that lists tracks, drives playback through a bound AudioService and
 * shows per-track cache state from a bound AudioCacheService. The playlist is built from resource
 * arrays or obtained from Radio97926_PlaylistManager, which loads or expands it and reports back
 * through local broadcasts handled by PlaylistManagerReceiver; syncServicePlaylist then hands it
 * to the audio service. Playback commands go out as intents to the service, and its state,
 * position and text broadcasts come back through AudioServiceReceiver, which updates the controls
 * and reruns MetadataLoadTask to reconcile cache entries off the UI thread. Services are bound and
 * receivers registered in onStart and released in onStop, so service paths check for null. Row
 * menus lead to track info dialogs and to a two-stage permission flow before SetRingtoneService is
 * started.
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
 * Besides button clicks it takes the adapter's row click and row context-menu callbacks;
 * refreshPlaylistView passes this activity as both adapter listeners.
 */
public class Radio97926 extends AndromoActivity
	implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for managed dialogs: GETTING_TRACK_INFO is the progress dialog shown while a metadata
	 * task runs, and TRACK_INFO shows the result. showDialog reaches onCreateDialog once per id
	 * and onPrepareDialog on every showing, which is where the work for both is done.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These codes serve two roles: they are stored in pendingPermissionCode and are also passed as
	 * runtime permission request codes, so onRequestPermissionsResult maps 1, 2 and 3 straight
	 * back to the ringtone, notification and alarm sound types.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending ringtone action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids for the row context menu; onContextItemSelected switches on the group, while each
	 * entry's item id carries the playlist row position.
	 */
	private static final int CONTEXT_CATEGORY_RINGTONE = 1;
	private static final int CONTEXT_CATEGORY_NOTIFICATION = 2;
	private static final int CONTEXT_CATEGORY_ALARM = 3;
	private static final int CONTEXT_CATEGORY_SHARE = 4;
	private static final int CONTEXT_CATEGORY_TRACK_INFO = 6;
	private static final int CONTEXT_CATEGORY_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_CATEGORY_DOWNLOAD = 12;
	private static final int CONTEXT_CATEGORY_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_CATEGORY_PLAY = 14;
	private static final int CONTEXT_CATEGORY_PLAY_STREAM = 15;
	private static final int CONTEXT_CATEGORY_PAUSE = 16;
	private static final int CONTEXT_CATEGORY_STOP = 17;
	private static final int CONTEXT_CATEGORY_RESET_TRACK = 18;
	private static final int CONTEXT_CATEGORY_DELETE = 19;

	/**
	 * Reloaded from PodcastPreferences on every onStart, since the setting can change while the
	 * screen is stopped.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Last text put in the title view; saved under StatusText so a recreated screen shows the same
	 * title, and compared with the no_track string to decide whether to blank the title when
	 * playback stops.
	 */
	private String statusText;

	/**
	 * One Toast reused by showToast, so quick shuffle or repeat toggles replace the message
	 * instead of queuing several.
	 */
	private Toast toast = null;

	/**
	 * Starting colour, kept when the toolbar theme attribute resolves to 0; otherwise
	 * applyToolbarColor replaces it during onCreate.
	 */
	private int toolbarColor = -536870913;
	private int toolbarSwatchColor;
	private int toolbarAccentColor = -536870913;
	private AudioService audioService;
	/**
	 * Bound turns true in onServiceConnected; Binding turns true as soon as bindService is called,
	 * so onStart does not bind twice while a connection is pending and onStop unbinds in either
	 * state.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so it is true once the bind was accepted, before the
	 * connection arrives; a refused bind leaves it false and onStart tries again.
	 */
	private boolean audioCacheBound;
	/**
	 * Each flag gates both adding its row-menu entry and acting on it in onContextItemSelected;
	 * shareAllowed gates the share entry the same way.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share item is forced to show as an action with its icon; when false it is
	 * removed from the options menu.
	 */
	private boolean shareShownAsAction = true;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Visibility to apply on the next blink tick; each tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; showTrackInfo and the fetch error paths post through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and share messages fall
	 * back to the name of this station.
	 */
	int stationId = -1;
	/**
	 * Request code and row position of a ringtone-type action waiting on a permission; -1 in both
	 * means none. They carry the action across the settings screen or permission dialog and are
	 * cleared once handled, declined or cancelled.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionArg = -1;
	/**
	 * Row from the launch intent to play once the service is ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; plays row 0 when no
	 * explicit row was given.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * The running reconciliation task; each service state change cancels it and starts a new one,
	 * and onStop cancels it.
	 */
	private MetadataLoadTask cacheTask;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * View inflated for DIALOG_TRACK_INFO in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Current metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo when a result is shown.
	 */
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	/**
	 * Stream URL that hasNewUrl refuses, so no info query is made for it; saved in the instance
	 * state. Declared volatile so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadUrl;
	/**
	 * Track whose info is being fetched; non-null means a fetch is in progress, and it is saved so
	 * a recreated onCreate sets needTrackInfo.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	/**
	 * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog; each new result resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Null until onCreateOptionsMenu runs with needRefreshAction set, and null again when the
	 * refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu honours it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private CacheLoadState cacheLoadState;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Background pass that reconciles each track's cache entry with the files on disk and with the
	 * audio service, then asks the adapter to redraw when anything changed. It is a raw AsyncTask
	 * whose doInBackground returns a Boolean.
	 */
	final class MetadataLoadTask extends AsyncTask
	{
		/**
		 * Assigned by AudioServiceReceiver right after construction and before execute; the task
		 * reads the playlist and both services through it.
		 */
		Radio97926 activity;

		/**
		 * Reads the playlist and cache service once at the start and stops the loop early when
		 * cancelled. With a service connected it checks files, starts queued downloads, resets
		 * stale playing or streaming marks to STOPPED and gives the current track its live state;
		 * without one only the file checks run. Returns true when any entry was rewritten, which
		 * drives onPostExecute.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			Playlist list = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			if (list != null && cache != null)
			{
				// Read once per run; it only gates starting QUEUED downloads below.
				boolean download = NetworkState.isDownloadAllowed();
				boolean samePlaylist;
				AudioItem playingTrack, currentTrack;
				AudioService service = activity.audioService;
				if (service != null)
				{
					// Rows are matched against the service's current item only when the service
					// holds this same playlist; otherwise AudioItem.empty() is used, so no row
					// counts as the playing one.
					samePlaylist = list.isSameAs(service.getPlaylist());
					playingTrack = (samePlaylist ? service.getCurrentItem() : AudioItem.empty());
					int trackCount = list.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						currentTrack = list.getItem(i);
						if (currentTrack != null)
						{
							String uri = currentTrack.uri;
							boolean isPlayingTrack = currentTrack.isSameAs(playingTrack);
							// Rows with no loaded cache entry skip the file checks but can still
							// get a live state below when they are the playing track.
							if (cache.isLoaded(uri))
							{
								boolean cached = false;
								CacheItem item = cache.getCacheItem(uri);
								// A set flag means the entry is taken to have a local file. The
								// file is looked for on disk; when it is missing, cached stays
								// false, so the flag is cleared and the change is reported.
								if (item.pinned)
								{
									if (cache != null && item.fileName != null && item.fileName.length() > 0)
									{
										String path = cache.getLocalPath(item.fileName);
										File file = new File(path);
										cached = file.exists();
									}
									if (!cached)
									{
										cache.setEntryFlag(uri, false);
										result = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry whose file still exists gets its flag
									// set; one whose file is gone drops back to NONE. Either way
									// result is set because the entry was rewritten.
									if (cache != null && item.fileName != null && item.fileName.length() > 0)
									{
										String path = cache.getLocalPath(item.fileName);
										File file = new File(path);
										cached = file.exists();
									}
									if (cached)
									{
										cache.setEntryFlag(uri, true);
									}
									else
									{
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// Example: with downloads allowed, a remote non-live track in
								// QUEUED starts downloading; a row marked PLAYING while the
								// service plays another row, or another playlist, becomes STOPPED.
								CacheItem.CacheState state = item.state;
								if (download && state == CacheItem.CacheState.QUEUED)
								{
									// Live streams and local items are not downloaded even when
									// queued.
									if (currentTrack.isRemote() && !currentTrack.type.isLiveStream())
									{
										cache.download(currentTrack.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingTrack))
								{
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// Runs whether or not the row has a cache entry. A playing track
							// becomes STREAMING or PLAYING by the service's streaming flag, a
							// paused one PAUSED, and any other state leaves the status untouched.
							if (samePlaylist && isPlayingTrack)
							{
								if (service.isPlaying())
								{
									if (service.isStreaming())
									{
										cache.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										cache.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (service.isPaused())
								{
									cache.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the disk checks run, and continue skips rows where
					// nothing changed. Example: a pinned entry whose file is present hits continue
					// and leaves result false.
					int trackCount = list.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						currentTrack = list.getItem(i);
						if (currentTrack != null)
						{
							String uri = currentTrack.uri;
							if (cache.isLoaded(uri))
							{
								boolean cached = false;
								CacheItem item = cache.getCacheItem(uri);
								if (item.pinned)
								{
									if (cache != null && item.fileName != null && item.fileName.length() > 0)
									{
										String path = cache.getLocalPath(item.fileName);
										File file = new File(path);
										cached = file.exists();
									}
									if (cached)
									{
										continue;
									}
									cache.setEntryFlag(uri, false);
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cache != null && item.fileName != null && item.fileName.length() > 0)
									{
										String path = cache.getLocalPath(item.fileName);
										File file = new File(path);
										cached = file.exists();
									}
									if (cached)
									{
										cache.setEntryFlag(uri, true);
									}
									else
									{
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								// Reached only after a pinned entry lost its file or a DOWNLOADED
								// entry was rewritten.
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (cache != null)
				{
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; a cancelled run or one that changed nothing leaves the list
		 * alone, and the null checks cover a list or adapter that is missing by then.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Connection to AudioService. On connect it adopts the service instance, syncs the controls,
	 * reconciles the two playlists and carries out any pending autoplay; refreshPlaylistView
	 * leaves autoplay to this callback when the service was not yet connected.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioServiceBound = true;
			syncPlaybackUi();

			if (audioService != null)
			{
				// A paused session on this same playlist resumes blinking the elapsed time,
				// matching what a Paused broadcast does.
				if (isPlaybackActive())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null)
						{
							blinkController.start();
						}
					}
				}
			}

			// Get our current playlist, that we had before the activity was
			// recreated
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					// When the service already holds an equivalent non-empty playlist, that
					// instance is adopted so activity, adapter and service share one object and
					// its current index; a different non-empty playlist is left in place. An empty
					// or missing service playlist receives this activity's list.
					if (playlist.isSameAs(p))
					{
						playlist = p;
						// Same player type value onStart puts in the bind intent;
						// setAutoPlay(false) is applied every time this activity hands a playlist
						// over.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track index from the launch intent wins over plain autoplay. Both are cleared
				// so a later rebind does not start playback again. As in refreshPlaylistView,
				// playback starts only when the service is stopped, or paused on another playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canStart)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canStart)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// With the service gone, prev and next fall back to moving only the local cursor, and
		// commands that need the service do nothing.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to AudioCacheService; once connected it calls setCurrentFile and loadInBackground
	 * with their file names and gives the service to the adapter so rows can show cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadInBackground("Radio97926_cache.dat");
			// The adapter may not exist yet; refreshPlaylistView passes audioCacheService when it
			// creates one later.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService(audioCacheService);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the reference is dropped; audioCacheBound keeps its value, so onStop still
			// unbinds.
			audioCacheService = null;

			cacheLoadState = null;
		}
	};

	/**
	 * Blinks the elapsed-time view while paused; start and stop come from the Paused, Playing,
	 * Preparing and Stopped handling, from the connection callbacks and from onStop.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Example: blinkVisible starts false, so the first tick hides the view and the
				// next one shows it again.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs on the UI thread through postDelayed and reposts itself every 1000 ms only
			// while the service reports playing, so a pause or stop ends the chain. A position of
			// -1 shows 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the repost goes through
				// currentTimeView instead.
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					setCurrentTimeText(TimeFormatter.format(currentPosition));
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
	};

	/**
	 * Builds the controls and list, restores saved dialog and title state, reads the autoplay
	 * extras, then picks where the playlist comes from: a load through the manager for expandable
	 * lists, the resource arrays otherwise, or nothing when the manager is already busy and will
	 * broadcast its result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97926_activity_title);

		// The stub is replaced by radio_controls; NO_ID leaves the inflated root with the id from
		// its own layout, and a null result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and reused; updatePlayPauseButtons uses the same lazy lookup.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// playTrack, onClick and the receivers call recyclerView without a null check, so the
		// layout must provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler );
		recyclerView.setHasFixedSize(true); // if changate in contents do not
											// change the layout size of the
											// RecyclerView

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getDefaultId(this);
		}

		// Buscamos si hay informacion guardada y si la autoreproducción está
		// pendiente
		boolean needTrackInfo = false;
		boolean handleFromNotification = false;
		// Restores track info fields, title and refresh flags; a saved trackInfoItem means a fetch
		// was in progress and sets needTrackInfo, which later shortens the playlist age limit to
		// 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Example: a fresh launch with AutoPlayTrack 3 and no notification flag keeps
			// autoPlayTrack 3 with autoPlayPending true; a recreation with saved state or a launch
			// from the notification clears both, so recreation never restarts playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			handleFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !handleFromNotification);
		if (!autoPlayPending)
		{
			autoPlayTrack = -1;
		}

		boolean needPlaylist = true;
		boolean needLoadPlaylist = false;
		// With the manager idle, an expandable list is loaded from its saved file and gets the
		// refresh action, and a non-expandable one is built here. With the manager busy its
		// broadcast delivers the playlist, so nothing is built now.
		if (!Radio97926_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97926_track_types, R.array.Radio97926_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				needLoadPlaylist = true;
				needPlaylist = false;
			}
		}
		else
		{
			// On recreation the restored flags are kept; only a fresh instance recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97926_track_types, R.array.Radio97926_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows, or queues until the menu exists, the refresh progress while an expansion
			// runs.
			if (Radio97926_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
			needPlaylist = false;
		}
		if (needLoadPlaylist)
		{
			// Carga la playlist desde local o remoto
			long expiration = (!needTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed while track info is being
			// restored or shown.
			loadPlaylist(expiration);
		}
		else if (needPlaylist)
		{
			// If we're not need to get the playlist, go ahead and populate the
			// list view from assets
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			// Built from the four resource arrays under this asset path; repeat starts OFF and
			// shuffle comes from getPlaylistMode.
			expander.path = "Radio97926/radio_playlist_13";
			expander = expander.addTracks(this, R.array.Radio97926_track_files, R.array.Radio97926_track_titles,
				R.array.Radio97926_track_descriptions, R.array.Radio97926_track_types);
			expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode = getPlaylistMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			// The class name is the playlist id. isSameAs checks across the activity rely on it
			// to tell whether the service is playing this screen's list, and expandPlaylist uses
			// the same id.
			expander.ownerClassName = this.getClass().getName();
			playlist = expander.build();
			// The service is usually not connected yet at this point, so refreshPlaylistView
			// leaves the autoplay flags for onServiceConnected.
			refreshPlaylistView();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, bannerLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * For DIALOG_TRACK_INFO it fills the inflated view from the trackInfo fields, showing each
	 * section only when its text is non-empty. For DIALOG_GETTING_TRACK_INFO it starts the fetch
	 * for trackInfoItem: a stream info task for live streams, an asset task for assets, a stream
	 * metadata task otherwise; cases with nothing to query show an empty result or post an error
	 * runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Only while showingTrackInfo is true and the view exists; otherwise the dialog is
			// left unchanged.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// A null or empty title falls back to the track_has_no_title string.
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description each toggle heading, divider and
				// text together, so an empty value leaves no bare heading behind.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoArtist);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoAlbum);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoYear);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoShoutcast);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoDescription);
						infoTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; before layout the content height is not known yet.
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
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Copied to a final local so the runnables below can still use the item after
			// trackInfoItem is cleared.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Es una transmisión
					String url = item.uri;
					// A live stream is queried by URL unless the URL equals lastBadUrl, in which
					// case an empty result is shown at once without a query.
					if (hasNewUrl(url))
					{
						trackInfoItem = item;
						// infoTask is kept so the progress dialog's cancel listener and onDestroy
						// can cancel it.
						StreamInfoTask task = new StreamInfoTask(new Radio97926StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					// Es un archivo local
					trackInfoItem = item;
					final TrackInfoCallback listener = new Radio97926TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try
						{
							String path = item.uri;
							// Example: playlist folder "music" and uri "a.mp3" give the asset path
							// "music/a.mp3"; a null or empty folder uses the uri alone.
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the fetch markers and shows an
							// empty info dialog through the handler.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else
					{
						// Items that are neither live streams nor assets are read by URI in
						// StreamMetadataTask.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to query, an error runnable is posted instead of starting a task.
				if (handler != null)
				{
					handler.post(new Radio97926ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Builds the two managed dialogs once; any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface
					.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait cancels the fetch and removes the dialog, so the
						// next showDialog builds a fresh one; with no stored task nothing happens.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// Inflated without a parent because the AlertDialog supplies the container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface
						.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear showingTrackInfo, so a later recreation
							// does not bring the dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * True for any non-null URL other than lastBadUrl; a null URL or the remembered one returns
	 * false.
	 */
	private boolean hasNewUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Takes a fetch result, or TrackInfo2.empty() when there is none, clears the in-progress
	 * markers at once, then on the UI thread swaps the progress dialog for the info dialog.
	 * Artist, album and year are always set to empty strings here, so those sections stay hidden
	 * for results shown by this method.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			final AudioItem fItem = item;
			final TrackInfo2 fInfo = trackInfo;
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String title, artist, album, year, shoutcast, description;
					title = artist = album = year = shoutcast = "";
					// Only a real info object adds the song line and the shoutcast block; the
					// empty marker is recognised by identity.
					if (fInfo != null && fInfo != TrackInfo2.empty())
					{
						String systemLine = System.getProperty("line.separator");
						if (fInfo.getSongTitle().length() > 0)
						{
							// Example: item title "Station" and song title "Tune" give "Station",
							// two line separators, then "Tune"; an empty song title leaves just
							// "Station".
							title = fItem.title + systemLine + systemLine + fInfo.getSongTitle();
						}
						else
						{
							title = fItem.title;
						}

						String statusString = getString(fInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListenersString = getString(R.string.metadata_current_listeners, fInfo.currentListeners, fInfo.uniqueListeners);
						String peakListenersString = getString(R.string.metadata_peak_listeners, fInfo.peakListeners);
						String maxListenersString = getString(R.string.metadata_max_listeners, fInfo.maxListeners);
						String bitrateString = getString(R.string.metadata_bitrate, fInfo.bitrate);
						// Five formatted lines joined by the platform line separator: online
						// status, current with unique listeners, peak, maximum and bitrate.
						shoutcast = statusString + systemLine + currentListenersString + systemLine + peakListenersString + systemLine + maxListenersString + systemLine + bitrateString;
					}
					else
					{
						title = fItem.title;
					}
					description = fItem.description;

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = description;
					// Each new result opens the description at the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewUrl(fItem.uri);
				}
			});
		}
	}

	/**
	 * OK and Cancel share one listener, so callers switch on the button id; back or an outside tap
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Keeps or removes share and refresh by flag. A kept refresh item becomes refreshMenuItem, and
	 * a progress request queued earlier through startProgressWhenReady is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;
		if (shareShownAsAction)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class overload finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here. Shuffle items, and repeat items when there is no
	 * playlist, leave handled false so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;
		String message;
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				// handled is false even though the mode was set, so super.onOptionsItemSelected
				// still runs for these ids.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Sends a stop action to the service whatever playlist it plays; nothing happens while
			// it is not connected.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Message preference: the service's now-playing text plus the URI of a remote current
			// item, then the local playlist's current item, then the station name.
			case R.id.share:
				message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildListeningText(playlist
						.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		// Ids not handled here fall through to the base class.
		return (handled || super.onOptionsItemSelected(item));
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

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97926_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		// -1 means no swatch: the controls background keeps its colour, but the accent still
		// updates.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
			if (llControls != null)
			{
				llControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * accentColor -1 takes the toolbar theme's text colour and any other value is used directly.
	 * The accent shade is then derived from the theme against that colour, and the play, pause and
	 * stop icons and the title and time text are tinted with toolbarColor.
	 */
	private void applyToolbarColor(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			toolbarColor = accentColor;
		}

		// When the theme attribute resolves to 0, the accent stays equal to toolbarColor.
		toolbarAccentColor = toolbarColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
		}

		ImageView ivPlay = (ImageView)findViewById(R.id.play);
		if (ivPlay != null)
		{
			ivPlay.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ivPause = (ImageView)findViewById(R.id.pause);
		if (ivPause != null)
		{
			ivPause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tvTitle = (TextView)findViewById(R.id.track_title);
		if (tvTitle != null)
		{
			tvTitle.setTextColor(toolbarColor);
		}
		TextView tvTime = (TextView)findViewById(R.id.time_current);
		if (tvTime != null)
		{
			tvTime.setTextColor(toolbarColor);
		}
		ImageView ivStop = (ImageView)findViewById(R.id.stop);
		if (ivStop != null)
		{
			ivStop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Continues a ringtone-type action after the storage permission prompt; the row comes from
	 * pendingPermissionArg and the request code picks the sound type. The pending values are
	 * cleared afterwards whether or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Binds both services, registers the three local receivers and syncs the controls; onStop
	 * undoes each step, and the flags and null fields here keep a second start from binding or
	 * registering twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// mode can change through preferences
		playerMode = PodcastPreferences.getPlayerType(this);

		// The START action with the player type extra is the bind intent; BIND_AUTO_CREATE creates
		// the service if it is not running.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this,
				AudioService.class);
			serviceIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound)
		{
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// create the receiver and hook it up
		if (audioServiceReceiver == null)
		{
			// Local broadcasts from the audio service: state, now-playing text, position, track
			// change and error.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Results of playlist manager work: loaded, not loaded, saved, expanded and error.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncs the controls with an already connected service; on a first start the service is
		// not connected yet and onServiceConnected does this instead.
		syncPlaybackUi();
	}

	/**
	 * After coming back from the background an expandable playlist is refreshed: expanded again
	 * when the manager reports EXPANDED, or reloaded with a one-day age limit when it reports
	 * SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio97926_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long expiration = 24 * 60 * 60 * 1000;
				loadPlaylist(expiration);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores scroll position, playback state and current track in this activity's preferences.
		saveListState();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch so its result is not delivered to a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Releases what onStart acquired. An expandable playlist is saved unless the manager is
	 * already saving or expanding. View references are dropped so the next start looks them up
	 * again, and the progress chain, blinking and refresh spinner are stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio97926_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds also while a bind is only pending, since bindService was already called.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes syncPlaybackUi load the title again after the next start.
		trackTitleView = null;
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		blinkController.stop();
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		View scrollView;
		// A fetch in progress is saved only while its item is set, so a finished fetch is not
		// restarted after recreation.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from its view only while the dialog is shown;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{

			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The settings screen's resultCode is not consulted; the permission is read again, and on
	 * success the pending action moves on to the storage permission step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingPermissionArg != -1)
				{
					setRingtoneWithPermission(pendingPermissionCode, pendingPermissionArg);
				}
			}
			else
			{
				// New settings denied, cleanup the pending code/arg
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and starts it at the
	 * current index; prev and next go to the service when it plays this playlist, otherwise they
	 * only move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			Intent intent;
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService
						.getClass());
					// Example: with no playlist index 0 is sent; otherwise the playlist's current
					// index.
					intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist
						.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService
						.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService
						.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaybackActive())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService
						.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService
						.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Without a playlist, getPlaylistMode supplies the current mode to toggle from.
				if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
				// starts from OFF.
				Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (mode)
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
			}
		}
	}

	/**
	 * Returns "" when the item gives neither title nor URI, so callers can substitute the station
	 * name; otherwise the text is wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listening = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", artist "A", no album and year "1999" give "Song (A,
				// 1999)"; with only album "B" it gives "Song (B)"; with none of the three, just
				// "Song".
				if (hasArtist || hasAlbum || hasYear)
				{
					listening = title + " (";
					if (hasArtist)
					{
						listening += artist;
						if (hasAlbum)
						{
							listening += ", " + album;
						}
						if (hasYear)
						{
							listening += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						listening += album;
						if (hasYear)
						{
							listening += ", " + year;
						}
					}
					else if (hasYear)
					{
						listening += year;
					}
					listening += ")";
				}
				else
				{
					listening = title;
				}
				// A remote item also gets a space and its URI appended.
				if (item.isRemote())
				{
					if (listening.length() > 0)
					{
						listening += " ";
					}
					listening += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				listening = item.uri;
			}
		}
		return (listening.length() > 0 ? getString(R.string.listening_to, listening) : listening);
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id tells onContextItemSelected which
	 * action was chosen; an invalid row gets no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_CATEGORY_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony.
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(CONTEXT_CATEGORY_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(CONTEXT_CATEGORY_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(CONTEXT_CATEGORY_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(CONTEXT_CATEGORY_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id and acts on the row in the item id. Ringtone-type actions check
	 * canWriteSettings first, then go either straight to the storage check or through the
	 * write-settings request.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		final int rowId = item.getItemId();
		int menuGroup = item.getGroupId();
		// An item id of -1 carries no row, so the base class handles it.
		if (rowId != -1)
		{
			boolean refresh;
			Intent intent;

			switch (menuGroup)
			{
				case CONTEXT_CATEGORY_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(rowId);
						if (trackItem != null)
						{
							// Stores the item, then showDialog leads to onPrepareDialog, which
							// starts the fetch.
							this.trackInfoItem = trackItem;
							this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_CATEGORY_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, rowId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, rowId);
						}
					}
					break;
				case CONTEXT_CATEGORY_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, rowId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, rowId);
						}
					}
					break;
				case CONTEXT_CATEGORY_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, rowId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, rowId);
						}
					}
					break;
				case CONTEXT_CATEGORY_SHARE:
					if (shareAllowed)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(rowId);
							if (audioItem != null)
							{
								String message = buildListeningText(audioItem);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_CATEGORY_PLAY:
				case CONTEXT_CATEGORY_PLAY_STREAM:
					playTrack(rowId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_CATEGORY_PAUSE:
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_CATEGORY_STOP:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_CATEGORY_RESET_TRACK:
					if (audioService != null && playlist != null)
					{
						refresh = false;
						// The service's current track is also reset; any other row only has its
						// stored cache value zeroed. Either path redraws the list.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null)
							{
								audioCacheService.setEntryInt(playlist.getUri(rowId), 0);
							}
							refresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setEntryInt(playlist.getUri(rowId), 0);
							refresh = true;
						}
						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_CATEGORY_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(rowId);
						// Only remote, non-live items are downloaded; without a connected cache
						// service the request is sent as a start intent.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_CATEGORY_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(rowId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// A fresh request code per tap keeps an earlier PendingIntent with
							// other extras from being reused, since extras do not count toward
							// PendingIntent identity.
							int pendingId = IdGenerator.next();
							Playlist audioPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", rowId);
							playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
							if (audioPlaylist != null)
							{
								playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", audioPlaylist.id);
							}
							playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97926_PlaylistManager
								.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", title);
							}
							// The load intent for the saved playlist file is attached to the play
							// intent as a PendingIntent with its own request code.
							Intent loadIntent = Radio97926_PlaylistManager.createLoadIntent(this, "Radio97926_playlist.json");
							playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent
								.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
							if (pendingPlayIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
								}
								else
								{
									intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
									intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
							}
						}
					}
					break;
				// Cancelling needs a connected cache service; without one nothing happens.
				case CONTEXT_CATEGORY_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(rowId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Deletion goes to the connected cache service or, when it is not connected, as a
				// DELETE start intent.
				case CONTEXT_CATEGORY_DELETE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(rowId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteEntry(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private String getEventName()
	{
		return getActivityTypeForAnalytics().toLowerCase() + "_event";
	}

	/**
	 * True only when both exist and the service holds a playlist that isSameAs this one; gates
	 * broadcast handling and whether prev and next go to the service.
	 */
	private boolean isPlaybackActive()
	{
		return (audioService != null && playlist != null && playlist
			.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Pause shows only when the argument is true and isPlaybackActive holds; otherwise play shows.
	 * Example: true while the service plays another screen's playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean changed)
	{
		boolean playing = (changed && isPlaybackActive());
		int show = (playing ? View.GONE : View.VISIBLE);
		int gone = (playing ? View.VISIBLE : View.GONE);
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(show);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(gone);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, passing a shell that
	 * carries path, modes and owner id but no tracks. The result arrives as PLAYLIST_EXPANDED or
	 * as an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97926.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio97926_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio97926/radio_playlist_13";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		// Stored as the manager's current playlist before the service is started.
		Radio97926_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97926_track_files);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97926_track_titles);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97926_track_descriptions);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97926_track_types);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97926_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the spinner now, or queues it if the menu is not built; PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status hides it.
		showRefreshItem();
	}

	/**
	 * Asks the manager to load the saved file no older than maxAgeMillis; the answer comes back as
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97926.PlaylistManager.action.LOAD", null,
			this, Radio97926_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97926_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Preferences file for shuffle and repeat choices, separate from the per-activity file used
	 * for list state.
	 */
	private SharedPreferences getPreferences3()
	{
		return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on both this list and the service's list, which may be separate objects, then
	 * stores its name with commit, which writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist pl = (audioService != null ? audioService.getPlaylist()
			: null);
		if (pl != null)
		{
			pl.shuffleMode = mode;
		}
		SharedPreferences preferences = getPreferences3();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, while the local list gets a field
	 * write.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPreferences3();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Shuffle mode given to built, loaded and expanded playlists; with the starting value set, the
	 * result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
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
	 * Moves the playlist cursor, then plays only if the adapter returns an item for the row and
	 * the service is connected. The service gets this playlist first, so the index sent refers to
	 * it.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			// An index the adapter cannot resolve plays nothing, though the cursor has already
			// moved.
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Makes syncPlaybackUi load the new title from the service, since it sets the title
			// only when trackTitleView is null.
			trackTitleView = null;

			// If the connection dropped, the play intent is reused to bind again;
			// onServiceConnected then syncs the controls.
			if (!audioServiceBound)
			{
				// Si todavia no me reconecte al servicio, conectare el
				// servicio y terminare cuando me reconecte.
				audioServiceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Si ya estoy conectado, sincronizaré la interfaz de usuario
				syncPlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Scrolls to the saved first visible row, or 0 when nothing was saved.
	 */
	private void restoreListIndex()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, as with an empty list; 0 is stored then.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Mirrors audio service broadcasts into the controls, but only while the service holds this
	 * activity's playlist, so another screen's playback does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaybackActive())
			{
				return;
			}

			if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
			{
				// the state of the player has changed
				String sState = intent
					.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant.
				final AudioService.PlaybackState kState = AudioService.PlaybackState.valueOf(sState);
				switch (kState)
				{
					// Playing: sync, show pause, stop blinking and keep the time visible.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused: show play and blink the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
						{
							blinkController.start();
						}
						break;
					// Preparing: show the new title, show pause and reset the time to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped: reset seek bar and time, show play, stop blinking, and clear the
					// title unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null)
						{
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText
							.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Each state change reruns the reconciliation, cancelling the previous run so only
				// the latest one redraws; the immediate notify below redraws with what the adapter
				// has now.
				if (audioCacheService != null)
				{
					if (cacheTask != null)
					{
						cacheTask.cancel(true);
					}
					cacheTask = new MetadataLoadTask();
					cacheTask.activity = Radio97926.this;
					cacheTask.execute();
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when absent.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra(
						"com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int currentTime = intent.getIntExtra(
						"com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
			}
			else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Example: while stopped, a title showing
				// a track name is blanked, whereas one already reading no_track keeps the new
				// text.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText
							.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String text = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist,
	 * force repeat OFF, apply getPlaylistMode, sync with the service and refresh the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds one matching the old list.
				boolean samePlaylist = (audioService != null && (audioService
					.getPlaylist() == null || audioService.getPlaylist()
					.isSameAs(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist newPlaylist = Radio97926_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded list is saved back at once; the expanded path does not save here.
					savePlaylist();
					// In that case the new list is handed to the service again with the player
					// type value.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null)
					{
						if (isPlaybackActive())
						{
							if (audioService.getState() ==
								AudioService.PlaybackState.Paused)
							{
								if (blinkController != null)
								{
									blinkController.start();
								}
							}
						}
					}
				}
			}
			else if ("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null && (audioService
					.getPlaylist() == null || audioService.getPlaylist()
					.isSameAs(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist newPlaylist = Radio97926_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hidden even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.ixlevan.usaflorida.Radio97926.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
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

	// Hands the given playlist to the audio service, keeping the service's
	// current track when it is playing the same playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign playlist = newPlaylist before calling, so the equals test below compares
		// the service's queue against that same new instance.
		if (audioService != null && newPlaylist != null)
		{
			// No service playlist: the new list is simply handed over. Equal by equals: only the
			// playback state is copied. Different and not isSameAs: return, leaving the service's
			// playlist alone. Different but isSameAs: the current track is carried over to the new
			// instance first.
			Playlist serviceQueue = audioService.getPlaylist();
			if (serviceQueue != null)
			{
				if (!serviceQueue.equals(playlist))
				{
					if (!serviceQueue.isSameAs(newPlaylist))
					{
						return;
					}
					// The service queue's index is used when its item matches the service's
					// current item; otherwise that item is searched in the new list, first as an
					// item, then by URI. Example: service playing X with queue index -1 and X at
					// row 5 of the new list sets the new index to 5.
					int currentIndex = serviceQueue.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem
						.areSame(serviceQueue.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index not found stays -1 and leaves the new list's cursor unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service state so rows reflect playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter on the first call, with this activity as both row listeners and the
	 * cache service if connected, or swaps its playlist; then restores the scroll position and
	 * runs pending autoplay when the service is connected. Without a service the autoplay flags
	 * stay for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio97926));
			((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			boolean samePlaylist;
			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSameAs(audioService
					.getPlaylist());
				// Starts only when the service is stopped, or paused on a different playlist; a
				// paused session of this list is left for the user to resume.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing pending, so the method returns before the flag reset.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97926.PlaylistManager.action.SAVE", null,
			this, Radio97926_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97926_playlist.json");
		// The list travels through the manager's static current-playlist slot, the same one
		// expandPlaylist fills.
		Radio97926_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Brings the controls in line with the service, only while it holds this playlist. With a
	 * track it sets the time and, when playing, restarts the one-second progress chain;
	 * removeCallbacks first keeps two chains from running.
	 */
	private void syncPlaybackUi()
	{
		int currentPosition;
		if (audioService != null)
		{
			if (isPlaybackActive())
			{
				if (audioService.hasTrack())
				{
					// The title is loaded only after trackTitleView was cleared, as playTrack and
					// onStop do.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					currentPosition = audioService.getPosition();
					setCurrentTimeText(currentPosition != -1 ? TimeFormatter
						.format(currentPosition) : "0:00");
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				// Buttons follow isPlaying, so a paused service shows play.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean canWriteSettings()
	{
		// M and up requires interaction from the user
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Records the pending action, then asks the user to open the write-settings screen for this
	 * package; onActivityResult resumes on REQUEST_WRITE_SETTINGS. Any answer but OK, or a cancel,
	 * clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestId, int itemIndex)
	{
		pendingPermissionCode = requestId;
		pendingPermissionArg = itemIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			// Send the user to the Write settings custom permissions activity
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
							break;
						}
						default:
						{
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingPermissionArg = -1;
				}
			});
	}

	/**
	 * Second stage: with storage permission granted the sound is set at once; otherwise permission
	 * is requested, through a rationale dialog when the platform says one should be shown. The
	 * pending values are set first because the asynchronous paths read them, and cleared after a
	 * direct set.
	 */
	private void setRingtoneWithPermission(int requestId, int itemIndex)
	{
		pendingPermissionCode = requestId;
		pendingPermissionArg = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED)
		{
			switch (requestId)
			{
				case REQUEST_PERMISSION_SET_RINGTONE:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_SET_ALARM_SOUND:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionArg = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses pendingPermissionCode as it stands when OK is pressed,
									// which is requestId unless another request replaced it
									// meanwhile.
									ActivityCompat.requestPermissions(
										Radio97926.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode
									);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionCode = -1;
									pendingPermissionArg = -1;
									break;
								}
								default:
								{
									pendingPermissionCode = -1;
									pendingPermissionArg = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		}
	}

	/**
	 * Expanding the action view shows progress; when the menu is not built yet,
	 * startProgressWhenReady lets onCreateOptionsMenu do it.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The queued request is cleared even when no menu item exists.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks run in order: external storage mounted, row valid, not a live stream, telephony
	 * present for the ringtone type; each failure shows a toast, most naming the sound type. On
	 * success SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemIndex))
			{
				item = playlist.getItem(itemIndex);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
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

	// True unless the device reports that it has no telephony
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, and the callers here pass only these three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
}

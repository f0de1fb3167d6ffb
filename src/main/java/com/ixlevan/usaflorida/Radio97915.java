/*
 * Drives a radio playlist screen: the activity lists the tracks in a RecyclerView, sends play,
 * pause, stop, skip and download requests to a bound playback service and a bound cache service,
 * and redraws its controls from local broadcasts sent by the player, the ringtone service and the
 * playlist manager. onStart binds both services and registers three receivers, and onStop saves
 * the playlist, cancels the background cache sync and unbinds and unregisters them, so the two
 * methods must stay paired. The playlist is built either straight from resource arrays or, when it
 * can be expanded, by the playlist manager service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * broadcasts replace the playlist field and pass it to the player. The playlist, audioService and
 * audioCacheService fields are shared by the service connections, the receivers, the menus and
 * CacheSyncTask, which walks the playlist on a worker thread to bring cache entries in line with
 * files on disk and with the player's state.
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

public class Radio97915 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Background pass over the shown playlist that brings each loaded cache entry in line with the
	 * files on disk and with what the player is doing. doInBackground returns true when it changed
	 * at least one entry, and onPostExecute then redraws the list. AudioServiceReceiver creates a
	 * new task on every STATE_CHANGED broadcast, after cancelling the previous one.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute(), as AudioServiceReceiver does. The task reads the
		 * activity's playlist and service fields through it when the worker thread starts, not
		 * when the task is created.
		 */
		Radio97915 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Stays false unless an entry is modified. A false result makes onPostExecute skip the
			// adapter refresh.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			// With no playlist or no connected cache service there is nothing to reconcile, and
			// the task reports no change.
			if (playlist != null && audioCacheService != null)
			{
				// Read once per run, so every QUEUED item in this pass is judged against the same
				// network decision.
				boolean isAutoDownloadEnabled = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					// When the shown playlist is not the one the service plays, currentItem is
					// AudioItem.empty(). The status block further down also requires
					// isCurrentPlaylist, so an item is never marked playing or paused for a
					// playlist the service is not running.
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist? audioService.getCurrentItem(): AudioItem.empty();

					int size = playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop or from a
					// newer STATE_CHANGED stops the walk between two items rather than after the
					// whole list.
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Only entries the cache service has already loaded are reconciled.
							// The playing and paused block below still runs for the current item
							// even when it has no loaded entry.
							if (audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.pinned)
								{
									// An entry marked downloaded loses that mark when its file is
									// gone, for example after the cache directory was cleared.
									if (!activity.cacheFileExists(cacheItem.fileName))
									{
										audioCacheService.setEntryFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry that is not pinned is reset to NONE when
									// its file is missing, or gets its flag set when the file
									// exists. Both outcomes count as a change, so the list is
									// redrawn in either case.
									if (!activity.cacheFileExists(cacheItem.fileName))
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									else
									{
										audioCacheService.setEntryFlag(url, true);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED entry starts downloading only when auto download is
								// allowed and the item is remote and not a live stream. Local
								// files and live streams stay queued.
								if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote())
									{
										if (!item.type.isLiveStream())
										{
											audioCacheService.download(item.uri);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Any other item still marked PLAYING or STREAMING is set to
									// STOPPED, so that at most the player's current item keeps an
									// active state in this pass.
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. In any other player state
							// the entry is left as it is.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									changed = true;
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									changed = true;
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				}
				else
				{
					// With no player connected, only the file checks run. No download is started
					// and no playing state is changed, because nothing tells which item is
					// current.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(url);
								if (cacheItem.pinned)
								{
									if (!activity.cacheFileExists(cacheItem.fileName))
									{
										audioCacheService.setEntryFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (!activity.cacheFileExists(cacheItem.fileName))
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									else
									{
										audioCacheService.setEntryFlag(url, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of the activity. isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is saved as "StatusText", put back on screen in
	 * onCreate, and compared with the no_track text when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound becomes true in cacheConnection.onServiceConnected. cacheBinding is set when a
	 * bind is requested. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the only CacheSyncTask this activity keeps. A new one replaces it after the old one is
	 * cancelled, and onStop cancels it and sets it to null.
	 */
	private Radio97915.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState stores it, onCreate restores it,
	 * and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * True when the track list is built by the playlist manager service rather than straight from
	 * resources. onRestart and onStop only talk to the manager when this is set.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. onServiceConnected or
	 * refreshPlaylistAdapter clears it once they have tried to start playback, whichever runs with
	 * both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * -1 until onCreate fills in the default station. The share actions use it for the fallback
	 * text.
	 */
	int stationId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
	 * then starts the progress once the item is found, and the flag is also kept in saved state.
	 */
	private boolean refreshProgressActive;
	private boolean needRefreshAction;
	/**
	 * pendingRequestType and pendingTrackIndex carry a ringtone request (menu group 1 to 3 and
	 * track index) across the permission dialogs and the system settings screen. -1 in either
	 * field means no request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private CacheLoadState cacheLoadState;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int defaultColor = -536870913;
	private int themeColor = -536870913;
	/**
	 * serviceBound is set by playerConnection. serviceBinding stops onStart from requesting a
	 * second bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which ringtone and share entries the item context menu offers.
	 * onContextItemSelected checks them again before acting. Of the four, only share starts out
	 * enabled.
	 */
	private boolean contextRingtone = false;
	private boolean contextNotification = false;
	private boolean contextAlarm = false;
	private boolean contextShare = true;
	private boolean showShareMenu = true;
	/**
	 * Whether the next blink tick shows or hides the time text. Each tick flips it.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread. showTrackInfo and the track-info fallbacks
	 * post their UI work through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. onCreate clears it
	 * whenever autoPlayPending is false.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for an item. For example, title "Song", artist "A" and year "1999"
	 * give "Song (A, 1999)", and a url item then gets " " and its uri appended. An item without a
	 * title uses its uri, and a null item gives empty text. A non-empty result is passed through
	 * the listening_to format; empty text is returned as it is.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parts go in artist, album, year order, separated by ", ". For example, album
				// "B" alone gives "Song (B)", and artist "A", album "B" and year "1999" give "Song
				// (A, B, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				String uri = item.uri;
				// title is never empty here, so a remote item always gets a space and then its
				// uri.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += uri;
				}
				text = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service object is reached through the binder's serviceRef. The rest of this
			// method checks the result for null before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			boolean ok = true;
			if (audioService != null)
			{
				// On reconnecting to a player that is paused on this playlist, the time text
				// starts blinking, as it does when a Paused broadcast arrives.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			// If the playlist is still loading, nothing below runs. The pending auto-play is then
			// handled by refreshPlaylistAdapter when the PLAYLIST_LOADED broadcast arrives.
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist runningPlaylist = audioService.getPlaylist();
					// If the service already runs this same non-empty playlist, the activity takes
					// the service's instance, so both share one current index and state. If the
					// service has no playlist or an empty one, it is given this one. A different
					// running playlist is left untouched.
					if (runningPlaylist != null && runningPlaylist.size() != 0)
					{
						if (playlist.isSameAs(runningPlaylist))
						{
							playlist = runningPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(runningPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// Playback starts only when the player is stopped, or paused on some other
					// playlist, so it never interrupts what is playing. For example, a player
					// paused on this playlist gives false, and a pending auto-play is dropped.
					boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(runningPlaylist));
					// An explicit track from the intent wins over the generic auto-play. Setting
					// ok to false keeps the track-0 branch below from also running.
					if (autoPlayTrack >= 0)
					{
						if (canStart)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
						ok = false;
					}
					if (ok && autoPlayPending)
					{
						if (canStart)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
			audioService = null;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The cache service gets its current file name before the activity's own cache file
			// starts loading in the background.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadInBackground("Radio97915_cache.dat");
			// If the playlist has not produced an adapter yet, refreshPlaylistAdapter passes the
			// cache service to the adapter when it creates it.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService(audioCacheService);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			audioCacheService = null;
			// cacheLoadState is dropped with the cache connection.
			cacheLoadState = null;
		}
	};
	// toggles the time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick alternates the time text between visible and invisible. Stopping the timer
			// does not restore visibility, so the receivers set VISIBLE themselves after calling
			// stop.
			if (timeCurrentView != null)
			{
				int visibility;
				if (timeBlinkVisible)
				{
					visibility = View.VISIBLE;
				}
				else
				{
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Polls the player's position and shows it on the seek bar, or only in the time text when
	 * there is no seek bar. It schedules itself again one second later only while the player is
	 * playing, so polling ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int positionMilliseconds = audioService.getPosition();
					// A position of -1 means the player has none. The time text then shows "0:00".
					if (positionMilliseconds != -1)
					{
						seekBar.setProgress(positionMilliseconds);
						setCurrentTimeText(TimeFormatter.format(positionMilliseconds));
					}
					else
					{
						seekBar.setProgress(positionMilliseconds);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int positionMilliseconds = audioService.getPosition();
					if (positionMilliseconds != -1)
					{
						setCurrentTimeText(TimeFormatter.format(positionMilliseconds));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int index)
	{
		// A negative index means no row, and the click is ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id is the track index.
	 * onContextItemSelected reads both back. Track info (group 6) is offered only for a non-null
	 * item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (contextRingtone && hasTelephony())
				{
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (contextNotification)
				{
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (contextAlarm)
				{
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (contextShare)
				{
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio97915_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker, passing this activity and "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed and a request is still pending, the ringtone work resumes.
		// Otherwise the pending request is dropped. The base class gets every result as well.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					Intent intent;
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
					intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return;
			}
			if (viewId == R.id.prev)
			{
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the shown playlist's index moves and the list is redrawn,
				// and no playback starts.
				if (this.isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				return;
			}
			if (viewId == R.id.next)
			{
				if (this.isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				return;
			}
			if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. With no playlist, the current
				// mode comes from getPlaylistMode.
				if ((playlist != null ? playlist.shuffleMode : getPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
			if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
				// the cycle starts from OFF, so the first press selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set in onCreateItemContextMenu. -1 marks an entry that is
		// not a track item, and it goes to the base class.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// only playing and auto-playing downloads are reported to analytics
		boolean logEvent = false;
		boolean selectCustomAction = false;
		// Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download, 13 cancels a
		// download, 14 and 15 play, 16 pauses, 17 stops, 18 resets, 19 deletes the cache entry.
		// Any other group goes to the base class.
		switch (groupId)
		{
			case 1:
			{
				// Each sound group runs only when its context flag is on. When settings cannot be
				// written yet, the user is asked first and the request is kept pending.
				if (contextRingtone)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2:
			{
				if (contextNotification)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3:
			{
				if (contextAlarm)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4:
			{
				if (contextShare)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = buildListeningText(audioItem);
							// When the item has neither a title nor a uri, the share text names
							// the station instead.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// The item is kept in pendingItem. showDialog(3) opens the progress
						// dialog, and onPrepareDialog then starts the lookup for this item.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Only remote items that are not live streams can be downloaded. Other
						// items make this group do nothing.
						selectCustomAction = audioItem.isRemote() && !audioItem.type.isLiveStream();
						if (selectCustomAction)
						{
							// Builds the play request that the cache service fires once the
							// download finishes. It carries the track index, player type, playlist
							// id, manager prefix, title, and a pending intent that has the manager
							// load the saved playlist file. Each PendingIntent gets a fresh
							// IdGenerator request code, so the two are kept apart from each other
							// and from earlier ones.
							int requestCode = IdGenerator.next();
							PendingIntent pendingIntent = null;
							Playlist customPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
							String playlistId;
							if (customPlaylist != null)
							{
								playlistId = customPlaylist.id;
								playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlistId);
							}
							playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97915_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", trackTitle);
							}
							Intent playlistIntent = Radio97915_PlaylistManager.createLoadIntent(this, "Radio97915_playlist.json");
							PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
							playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								String uri = audioItem.uri;
								// A connected cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent that starts the service,
								// with AUTOPLAY set so the pending intent is fired.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								logEvent = true;
							}
							else
							{
								Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						selectCustomAction = audioItem.isRemote() && !audioItem.type.isLiveStream();
						if (selectCustomAction)
						{
							Intent intent;
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 13:
			{
				if (playlist != null)
				{
					// Cancelling needs the connected cache service. Without it, this group does
					// nothing.
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Both play groups play the selected track and count for analytics.
				playTrack(position);
				logEvent = true;
				break;
			}
			case 16:
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						Playlist runningPlaylist = audioService.getPlaylist();
						// Pause and stop act only when the service runs this playlist and the
						// selected row is its current index. Other rows are ignored.
						selectCustomAction = playlist.isSameAs(runningPlaylist) && playlist.isCurrentIndex(position);
						if (selectCustomAction)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						Playlist runningPlaylist = audioService.getPlaylist();
						selectCustomAction = playlist.isSameAs(runningPlaylist) && playlist.isCurrentIndex(position);
						if (selectCustomAction)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			}
			case 18:
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						Playlist runningPlaylist = audioService.getPlaylist();
						// On the current item of the running playlist, the player is reset and the
						// entry's number is set to 0. On any other item, only the entry is reset,
						// which needs the cache service. The list is redrawn after either.
						selectCustomAction = playlist.isSameAs(runningPlaylist) && playlist.isCurrentIndex(position);
						if (selectCustomAction)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null)
							{
								audioCacheService.setEntryInt(playlist.getUri(position), 0);
							}
							selectCustomAction = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setEntryInt(playlist.getUri(position), 0);
							selectCustomAction = true;
						}
						else
						{
							selectCustomAction = false;
						}
						if (selectCustomAction)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						Intent intent;
						if (audioCacheService != null)
						{
							// The delete goes to the connected cache service, or as a DELETE
							// intent that starts it.
							audioCacheService.deleteEntry(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		if (logEvent)
		{
			getEventKey();
			getActivityTitleForAnalytics();
		}
		// Every handled group reports the item as consumed, even when its checks made it do
		// nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio97915_activity_title);
		// The radio controls layout is inflated into the music_controls stub. An inflated id of -1
		// (View.NO_ID) keeps the layout's own id, and the buttons below are looked up only after
		// inflation because they live in it.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
		// The list view is expected to exist. Later code, such as playTrack and the receivers,
		// calls recyclerView without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getDefaultId(this);
		}

		boolean trackInfo = false;
		// Restores the track-info and refresh state written by onSaveInstanceState, under the same
		// keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track-info lookup was running. The flag then forces the
			// playlist to be loaded with a maximum age of 0.
			if (pendingItem != null)
			{
				trackInfo = true;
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
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent;
		boolean fromNotification = false;
		intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is armed only on a fresh launch. For example, after a rotation
		// savedInstanceState is non-null, so autoPlayPending is false and autoPlayTrack is reset
		// to -1.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		if (!autoPlayPending)
		{
			autoPlayTrack = -1;
		}

		// When the manager is idle, an expandable list is loaded from the saved file if it is at
		// most 86400000 ms (24 hours) old. Otherwise the list is built straight from the four
		// resource arrays and shown at once.
		if (!Radio97915_PlaylistManager.isLoadingOrExpanding(this))
		{
			Playlist.PlaylistExpander builder;
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97915_track_types, R.array.Radio97915_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 86400000;
				if (showingTrackInfo || trackInfo)
				{
					maxAge = 0;
				}
				this.loadPlaylist(maxAge);
			}
			else
			{
				builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio97915/radio_playlist_2";
				builder = builder.addTracks(this, R.array.Radio97915_track_files, R.array.Radio97915_track_titles, R.array.Radio97915_track_descriptions, R.array.Radio97915_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				this.refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already working, so its result will arrive as a broadcast. Only on a
			// fresh start are the refresh flags worked out again, and restored values stand
			// otherwise.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97915_track_types, R.array.Radio97915_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio97915_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the icon color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Dialog 2 shows the track info. Dismissing it with OK or by cancelling clears
			// showingTrackInfo, so it is not reopened after the activity is recreated.
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			// Dialog 3 is the indeterminate progress shown while track info is fetched. Cancelling
			// it cancels the running task and removes the dialog, so the next showDialog(3) builds
			// a fresh one and onPrepareDialog starts a new lookup.
			case 3:
			{
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog)dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced to show as an always-visible action with the share icon. Refresh stays
		// in the menu only when needRefreshAction is set, and its item is kept for start and stop
		// of the refresh progress.
		if (showShareMenu)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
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
			if (refreshProgressActive)
			{
				this.startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Stops any running track-info lookup and the blink timer so neither touches the activity
		// after it is gone.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean selectCustomAction = false;
		switch (itemId)
		{
			case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				selectCustomAction = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// The repeat options need a playlist. The shuffle options do not, and they leave
				// selectCustomAction false, so the base class also receives those items.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					selectCustomAction = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					selectCustomAction = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					selectCustomAction = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				selectCustomAction = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first, then the playlist manager is asked to build
				// the playlist again and the refresh progress starts. The result arrives as a
				// PLAYLIST_EXPANDED broadcast.
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				selectCustomAction = true;
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// The service's now-playing text is preferred unless it equals the no_track text.
				// For a remote current item its uri follows after a space. For example, text "X"
				// and uri "u" give getString(listening_to, "X") + " u".
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					// Without a playing track, the playlist's current item is used when there is
					// one. Empty text at the end falls back to the station name.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = this.buildListeningText(currentItem);
					}
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				selectCustomAction = true;
				break;
			}
		}
		if (!selectCustomAction)
		{
			selectCustomAction = super.onOptionsItemSelected(item);
		}
		return selectCustomAction;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The first fully visible row and the playlist state are saved on every pause, so
		// restoreListIndex can scroll back later.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each of the artist, album, year, shoutcast and description sections shows its
			// heading, line and text only when its value is non-empty, and is hidden otherwise. A
			// missing title shows the track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String title = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					titleView.setText(title);
				}
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text. Scrolling at once would be limited by the not-yet-measured
							// content.
							Runnable r = new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(r);
						}
					}
				}
				else
				{
					if (labelView != null)
					{
						labelView.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are queried for server status, except a uri that earlier returned
				// no status (lastBadUrl). That one shows an empty result at once.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoListener(this, item));
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
					return;
				}
				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoResultHandler(this, item);
				// Asset items are read from the app's assets, inside the playlist folder when
				// there is one. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
				// Items that are neither assets nor live streams are read from their uri.
				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					infoTask = task;
					try
					{
						AssetFileDescriptor assetFd = null;
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path;
						if (folder != null && !"".equals(folder))
						{
							path = folder + "/" + filename;
						}
						else
						{
							path = filename;
						}
						assetFd = getAssets().openFd(path);
						task.execute(new AssetFileDescriptor[] {assetFd});
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the lookup is abandoned and a fallback
						// runnable is posted in its place.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new TrackInfoFallbackRunnable(this, item));
						}
					}
				}
				else
				{
					StreamMetadataTask task = new StreamMetadataTask(listener);
					infoTask = task;
					task.execute(new String[] {item.uri});
				}
				return;
			}
			// Dialog 3 was shown without an item, for example when the saved pendingItem was
			// cancelled. An error runnable is posted instead.
			if (handler != null)
			{
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// The request codes are the menu group types 1–3, passed as requestCode in
				// setRingtoneWithPermission. The second argument is a RingtoneManager type.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Every permission result clears the pending request, granted or not, including results
		// handled by the base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed on restart. EXPANDED status rebuilds it through
		// the manager, SAVED loads the file if at most 24 hours old, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio97915_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000;
				this.loadPlaylist(maxAge);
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
		// Marks that the activity is being kept across a configuration change. onPause clears the
		// flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is read only while track info is showing. Otherwise the
		// last stored trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding keeps a second bindService from being issued while a bind is still in
		// flight.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The service is bound with a START action and player type 3, and it is created if not
			// running.
			Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBinding = true;
			// The cache bind is requested whenever the connection is not yet marked bound, and
			// cacheBinding records it for onStop.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager only while its field is
		// null. onStop unregisters it and nulls the field, so every start registers it exactly
		// once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// The playlist is saved on stop unless the manager is already saving or expanding it.
			boolean saving = Radio97915_PlaylistManager.isSavingOrExpanding(this);
			if (!saving)
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A pending bind is unbound too, so a connection requested in onStart never outlives the
		// stop.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		if (timeCurrentView != null)
		{
			// Stops the position polling scheduled on the time text.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// The cached title view and seek bar are dropped, so they are looked up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		this.stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
	{
		// A toolbar color of -1 means no color was found, and the controls keep their background.
		// The icon color is applied either way.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(iconColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	private static String getEventKey()
	{
		// Always gives "radio_event".
		String key = "Radio".toLowerCase() + "_event";
		return key;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean changed = true;
				// changed stays true only when a service is connected and runs either no playlist
				// or the one shown so far. It is decided before the playlist field is replaced.
				// For example, a service playing another playlist gives false and keeps its own
				// list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					changed = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio97915_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// The loaded list replaces the shown one with repeat OFF and the current
					// shuffle mode. It then takes over the service's position through
					// syncServicePlaylist, is shown, is saved again, and goes to the service when
					// changed is true.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (changed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was saved, so the playlist is built again from resources.
				expandPlaylist();
			}
			else if ("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean changed = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					changed = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio97915_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// Same handling as a load, except nothing is saved here, because
					// expandPlaylist asked the manager to save after expanding. The refresh
					// progress then stops.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (changed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ixlevan.usaflorida.Radio97915.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING is acted
					// on, and it ends the refresh progress.
					switch (PlaylistStatus.valueOf(error))
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every player broadcast is ignored unless the service is playing the playlist this
			// screen shows.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
				// The state extra holds an AudioService.PlaybackState name. Each state sets the
				// play and pause buttons and the time blinking, and Preparing and Stopped also
				// reset the seek bar and time to zero.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}
					case Stopped:
					{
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
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// On stop the title is cleared, unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}
				// After any state change, a fresh cache sync runs and replaces the previous one,
				// and the list is redrawn at once so row states follow the player.
				if (audioCacheService != null)
				{
					if (cacheTask != null)
					{
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					cacheTask.activity = Radio97915.this;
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
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTime);
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTime);
				}
			}
			else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track text. When the player is stopped and the title is
				// not already no_track, the new text is replaced with an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action))
			{
				if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean can = true;
		// Below API 23 (M) settings can always be written. From M on, Settings.System.canWrite
		// decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	private boolean cacheFileExists(String fileName)
	{
		// False without a connected cache service or with an empty name. Otherwise the cache
		// service maps the name to a local path, which is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97915_PlaylistManager.class);
		// The manager first gets a playlist with the same path and modes but no tracks. The EXPAND
		// intent then gives it the resource arrays and the file to save to once expansion is done.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio97915/radio_playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio97915_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97915_track_files);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97915_track_titles);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97915_track_descriptions);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97915_track_types);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97915_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports none.
		boolean has = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				has = false;
			}
		}
		return has;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(state);
	}

	private boolean isNewHtml(String uri)
	{
		boolean isNew;
		// A null uri is never new. Any other uri is new unless it equals lastBadUrl.
		isNew = uri != null && !uri.equals(lastBadUrl);
		return isNew;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		boolean is = false;
		if (audioService != null && playlist != null)
		{
			// Matches with isSameAs, so a different Playlist object describing the same list still
			// counts as current.
			Playlist runningPlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(runningPlaylist))
			{
				is = true;
			}
		}
		return is;
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when there is no
		// file young enough, which makes the receiver expand the playlist.
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97915.PlaylistManager.action.LOAD", null, this, Radio97915_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97915_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			// The first call creates the adapter with this activity as click and context-menu
			// listener. The cache service passed here is still null if the cache connection has
			// not come up, and the connection fills it in later. Later calls only swap the
			// playlist.
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio97915);
			((PlaylistAdapter)adapter).setCacheService(audioCacheService);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		this.restoreListIndex();
		if (playlist != null)
		{
			if (audioService != null)
			{
				boolean start = false;
				// Applies the same start rule as onServiceConnected: play only when stopped, or
				// paused on another playlist. For example, autoPlayTrack 2 with the player paused
				// on this playlist plays nothing, yet both auto-play fields are cleared.
				if (autoPlayTrack >= 0)
				{
					Playlist runningPlaylist = audioService.getPlaylist();
					boolean matches = playlist.isSameAs(runningPlaylist);
					if (audioService.isStopped())
					{
						start = true;
					}
					else if (audioService.isPaused())
					{
						if (!matches)
						{
							start = true;
						}
					}
					if (start)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					Playlist runningPlaylist = audioService.getPlaylist();
					boolean matches = playlist.isSameAs(runningPlaylist);
					if (audioService.isStopped())
					{
						start = true;
					}
					else if (audioService.isPaused())
					{
						if (!matches)
						{
							start = true;
						}
					}
					if (start)
					{
						playTrack(0);
					}
				}
				else
				{
					// Nothing was pending, so autoPlayPending is left as it is.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	private void requestWriteSettingsPermission(final int mediaType, int itemId)
	{
		// The request is stored before the dialog opens, because onActivityResult resumes from
		// these fields after the settings screen returns.
		pendingRequestType = mediaType;
		pendingTrackIndex = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				Intent intent;
				switch (which)
				{
					// Anything other than the positive button drops the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The positive button opens the system screen that lets this package write
						// settings, with request code 50, which onActivityResult checks for.
						intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void restoreListIndex()
	{
		// Mode 0 is the activity's private preferences file, where saveListState writes
		// "listIndex". Without a saved value the list scrolls to row 0.
		SharedPreferences preferences = getPreferences(0);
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
			// Uses the first completely visible row, or 0 when none is fully visible. commit()
			// writes the values at once, before onPause returns.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION)
			{
				firstItem = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstItem);
					if (playlist != null)
					{
						String stateName = playlist.playbackState.name();
						editor.putString("playerState", stateName);
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97915.PlaylistManager.action.SAVE", null, this, Radio97915_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97915_playlist.json");
		// The manager is given the playlist before the SAVE intent starts it, so the service has
		// something to write.
		Radio97915_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(currentTime);
		}
	}

	private void applyToolbarColor(int iconColor)
	{
		int themeId;
		// An icon color of -1 means take the toolbar theme's text color. If the theme cannot be
		// found, defaultColor keeps its previous value. The accent color, falling back to
		// defaultColor, goes to themeColor, and the play, pause, stop and text views are tinted
		// with defaultColor.
		if (iconColor == -1)
		{
			themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				defaultColor = iconColor;
			}
		}
		else
		{
			defaultColor = iconColor;
		}
		themeColor = defaultColor;
		themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), defaultColor);
		}

		ImageView playToggle = (ImageView)findViewById(R.id.play);
		if (playToggle != null)
		{
			playToggle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseToggle = (ImageView)findViewById(R.id.pause);
		if (pauseToggle != null)
		{
			pauseToggle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackLabel = (TextView)findViewById(R.id.track_title);
		if (trackLabel != null)
		{
			trackLabel.setTextColor(defaultColor);
		}

		TextView timeLabel = (TextView)findViewById(R.id.time_current);
		if (timeLabel != null)
		{
			timeLabel.setTextColor(defaultColor);
		}

		ImageView stopToggle = (ImageView)findViewById(R.id.stop);
		if (stopToggle != null)
		{
			stopToggle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				// Only the three RingtoneManager types have names. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return ringtoneTypeName;
	}

	private SharedPreferences getAudioPreferences()
	{
		// Shared preferences file that keeps PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		// The mode goes to both the shown playlist and the service's running playlist, even when
		// they are different lists, and is saved. Menu options pass null text, so they show no
		// toast.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist runningPlaylist;
		if (audioService != null)
		{
			runningPlaylist = audioService.getPlaylist();
		}
		else
		{
			runningPlaylist = null;
		}
		if (runningPlaylist != null)
		{
			runningPlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				String prefString = mode.name();
				editor.putString("PLAYLIST_MODE", prefString);
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service's mode is set through its setter, and the shown playlist's field is set
		// directly.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				String prefString = mode.name();
				editor.putString("REPEAT_MODE", prefString);
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	private void setRingtoneWithPermission(int type, int selectedIndex)
	{
		pendingRequestType = type;
		pendingTrackIndex = selectedIndex;
		// Without storage permission, the work resumes in onRequestPermissionsResult, using type as
		// the request code and the pending fields as the track.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the system wants a reason shown, the user confirms first. The permission
			// request then uses pendingRequestType as its code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
								ActivityCompat.requestPermissions(Radio97915.this, new String[] {storagePermission}, pendingRequestType);
								break;
							}
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
				ActivityCompat.requestPermissions(this, new String[] {storagePermission}, type);
			}
			return;
		}
		// request types 1, 2 and 3 map to ringtone, notification and alarm
		switch (type)
		{
			case 1:
			{
				setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		// After setting the sound directly, the pending request is cleared.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageText);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showToast(String contentText)
	{
		if (contentText != null)
		{
			if (contentText.length() > 0)
			{
				// One Toast is created lazily and reused, and its text is updated before each
				// show.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(contentText);
					toast.show();
				}
			}
		}
	}

	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		// The lookup is over, so the task and item are cleared at once. The dialog work is posted
		// to the main thread because this may be called from a task's callback.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			final TrackInfo2 metadata = trackInfo;
			Runnable runnable = new Runnable()
			{
				@Override
				public final void run()
				{
					String separatorLine;
					String shoutcastText;
					removeDialog(3);
					// Only real metadata, checked by identity against TrackInfo2.empty(), adds the
					// song title below the item title after a blank line. It also builds the
					// status, listener, peak, maximum and bitrate lines. Otherwise only the item
					// title is shown.
					if (metadata != null && metadata != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							separatorLine = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else
						{
							separatorLine = item.title;
						}
						int statusStringResourceId;
						if (metadata.online != 0)
						{
							statusStringResourceId = R.string.metadata_status_online;
						}
						else
						{
							statusStringResourceId = R.string.metadata_status_offline;
						}
						String status = getString(statusStringResourceId);
						shoutcastText = status + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
						shoutcastText = shoutcastText + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
						shoutcastText = shoutcastText + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
						shoutcastText = shoutcastText + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						separatorLine = item.title;
						shoutcastText = "";
					}
					trackInfoTitle = separatorLine;
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are cleared, so onPrepareDialog hides those sections,
					// and the dialog opens scrolled to the top.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	private void setRingtone(int selectedIndex, int ringtoneType)
	{
		String errorMessage;
		boolean mounted = isExternalStorageMounted();
		// Sounds can only be set with external storage mounted. An invalid index or a missing item
		// shows an error, and live streams are refused.
		if (mounted)
		{
			AudioItem selectedItem;
			Intent intent;
			if (playlist != null)
			{
				if (playlist.isValidIndex(selectedIndex))
				{
					selectedItem = playlist.getItem(selectedIndex);
				}
				else
				{
					selectedItem = null;
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						String contentText = getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, contentText, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						if (!this.hasTelephony())
						{
							// Without telephony only the ringtone type is refused. Notification
							// and alarm sounds go ahead.
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
								int messageId = R.string.unable_to_set_ringtone_on_wifi;
								int duration = Toast.LENGTH_LONG;
								Toast toast = Toast.makeText(this, messageId, duration);
								toast.show();
								return;
							}
						}
						// SetRingtoneService does the work from the item, its folder and the type,
						// and reports back through broadcasts to SetRingtoneReceiver.
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				errorMessage = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			String ringtoneTypeString = getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, ringtoneTypeString, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even when the title view is missing, so the text still goes into the
		// saved state.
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

	private void startRefreshProgress()
	{
		boolean needRefreshState = true;
		if (refreshMenuItem != null)
		{
			// Expanding the refresh item's action view shows the progress. If the menu is not
			// built yet, the flag stays true so onCreateOptionsMenu starts it later.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needRefreshState = false;
		}
		refreshProgressActive = needRefreshState;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	// brings a newly loaded playlist in line with the one the service is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist runningPlaylist = audioService.getPlaylist();
			if (runningPlaylist != null)
			{
				// When the service holds a different object for the same list, its current
				// position is carried over. The running index is used when its item matches the
				// service's current item. Otherwise the current item is searched in the new list
				// by item, then by uri. An index that is not valid leaves the new list's index
				// unchanged.
				if (!runningPlaylist.equals(playlist))
				{
					if (!runningPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = runningPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(runningPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player's state is copied whenever the service has a running playlist. The
				// new list is then handed to the service in every case.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updatePlaybackUi()
	{
		if (audioService == null)
		{
			return;
		}
		// Only updates the controls while the service plays this playlist. A null title view means
		// the title was reset, for example by playTrack, so the now-playing text is written again.
		if (isPlayingCurrentPlaylist())
		{
			boolean hasTrack = audioService.hasTrack();
			int position;
			if (hasTrack)
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getPosition();
				if (position != -1)
				{
					String timeString = TimeFormatter.format(position);
					setCurrentTimeText(timeString);
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && (timeCurrentView != null))
				{
					// Any pending poll is removed before a new one is posted, so only one
					// one-second chain runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			this.updatePlayPauseButtons(playing);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playing this playlist. In every other case the play button is
		// shown.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The playlist's index moves even when nothing can be played, so the selection changes
			// either way.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at this index and a service object
		// exists.
		if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the connection is not marked bound, it is bound again with the play intent. The
			// control update then waits for onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
}

/*
 * Drives a radio station screen: a RecyclerView of tracks from a Playlist, a play/pause/stop bar,
 * a context menu per track and a track info dialog. Playback runs in AudioService and file caching
 * in AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them, so the service fields only hold live objects between
 * those calls. The playlist is either built at once from resource arrays in onCreate or comes from
 * Radio97912_PlaylistManager, which loads or expands it and answers with broadcasts; its static
 * current playlist carries the object in both directions. Setting a track as a ringtone,
 * notification or alarm sound passes through a write-settings step and a storage permission step,
 * with the pending request held in two fields until it completes or is dropped.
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
 * Serves as the click listener for its own play, pause and stop buttons and as both row listeners
 * of the PlaylistAdapter it creates in refreshPlaylistView, so all list taps and long-presses come
 * back into this class.
 */
public class Radio97912 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * At most one cache sync task is kept; each STATE_CHANGED broadcast cancels the previous one
	 * before starting a new one, and onStop cancels it.
	 */
	private Radio97912.CacheUpdateTask cacheUpdateTask;
	private CacheLoadState cacheLoadState;

	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and
	 * both share paths use the station name when no track text can be built.
	 */
	int stationId = -1;

	// Ringtone request that waits for a permission
	private int permissionSoundType = -1;
	/**
	 * Paired with permissionSoundType; -1 in both means no ringtone request is waiting. The sound
	 * type is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the request code for
	 * the storage permission request, which is how onRequestPermissionsResult maps a result back
	 * to a type.
	 */
	private int permissionItemIndex = -1;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it and onCreate can put it back; the STATE_CHANGED and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track arrays can be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; the first of
	 * onServiceConnected or refreshPlaylistView that finds both a playlist and a bound service
	 * starts track 0 and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Records that the refresh spinner was asked for while the refresh menu item did not exist
	 * yet, so onCreateOptionsMenu can start it later; it is also saved across rotation.
	 */
	private boolean refreshSpinning;
	private boolean refreshEnabled;
	private MenuItem refreshMenuItem;
	private Playlist playlist;

	// Track info dialog state
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched; it survives rotation under "GettingTrackInfo", which
	 * lets onPrepareDialog restart the fetch when the progress dialog is shown again.
	 */
	AudioItem pendingTrackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from its ScrollView in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	private int toolbarColor;
	/**
	 * Both toolbar colours are replaced by applyToolbarColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls again later.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private LocalBroadcastManager localBroadcastManager;

	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; bindPending turns true as soon as bindService
	 * is issued. Together they stop onStart from binding twice while the first connection is still
	 * on its way, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService, so it is true from the moment the bind is accepted;
	 * onServiceConnected sets it again and onStop clears it after unbinding.
	 */
	private boolean audioCacheBound;

	/** Whether the context menu offers setting a track as ringtone */
	private boolean showRingtoneOption = false;
	/** Whether the context menu offers setting a track as notification sound */
	private boolean showNotificationOption = false;
	/** Whether the context menu offers setting a track as alarm sound */
	private boolean showAlarmOption = false;
	/** Whether the context menu offers sharing a track */
	private boolean showShareOption = true;
	/** Whether the share item is shown as a toolbar action. */
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick, so the time label alternates between visible and invisible while
	 * paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posting to it runs the work on the main thread; background
	 * callbacks of the track info tasks use it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * One Toast is created and reused, so a quick series of mode changes replaces the message
	 * instead of queueing several.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over autoPlayPending and is consumed once, whether or not playback actually starts.
	 */
	private int autoPlayTrackIndex = -1;

	private static boolean defaultEnabled = true;

	/**
	 * Connection to the audio cache service.
	 */

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Takes the service out of the binder's serviceRef, points it at its cache file and starts
		// its background load. If the adapter already exists it gets the service now; otherwise
		// refreshPlaylistView hands it over when it creates the adapter.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadInBackground("Radio97912_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
			cacheLoadState = null;
		}
	};

	/**
	 * Connection to the audio playback service.
	 */

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Refreshes the controls first, then restarts the pause blink if the service is paused on
		// this playlist. After that it reconciles playlists: a service with no or an empty
		// playlist receives ours, and a service holding an equivalent playlist (isSameAs) lends us
		// its own object, so both sides share one current index and state.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if(audioService != null) {
				if(isPlayingThisPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}

			if (playlist != null) {
				if(audioService != null) {
					Playlist playlistRef = audioService.getPlaylist();
					// Playback may start only if the service is stopped, or paused on a different
					// playlist. Example: paused on this same playlist gives false, so a pending
					// autoplay is dropped and the paused track keeps its position.
					boolean startPlaying = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSameAs(playlistRef));
					if (playlistRef == null || playlistRef.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(playlistRef)) {
						playlist = playlistRef;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(playlistRef);
						}
					}

					// The two autoplay requests are cleared even when startPlaying is false, so a
					// launch autoplays at most once; refreshPlaylistView applies the same rule
					// when the playlist arrives after the service.
					if(autoPlayTrackIndex >= 0) {
						if (startPlaying) {
							playTrackAt(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else if(autoPlayPending) {
						if (startPlaying) {
							playTrackAt(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Makes the time display blink while playback is paused.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// First tick with blinkVisible false hides the label and sets the flag to true, the next
		// shows it again, and so on while the BlinkTimer runs.
		@Override
		public final void run() {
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
	 * Reads the service position, shows it on the seek bar and the time label, then reposts itself
	 * after 1000 ms only while the service reports playing, so the loop ends by itself on pause or
	 * stop. A position of -1 means none and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPos));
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
	 * Called when the user clicks a button, choice, or other view that triggers an action.
	 *
	 * @param view The view that was clicked.
	 */

	@Override
	public void onClick(View view) {
		// Play hands the playlist to the service and starts its play action at the playlist's
		// current index (0 without a playlist). Previous and next go to the service only when it
		// is playing this playlist; otherwise they just move the local cursor and redraw the list,
		// so the highlighted row changes without any playback.
		AudioService service = audioService;
		if(view != null) {
			int resourceId = view.getId();
			if (resourceId == R.id.play) {
				if (service != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(service.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
					startService(intent);

					String eventName = getEventName();
					String title = getActivityTitleForAnalytics();
				}
			} else {
				if (resourceId == R.id.pause) {
					if (service != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				} else if(resourceId == R.id.stop) {
					if (service != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				} else if (resourceId == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else {
						if(playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (resourceId == R.id.next) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (resourceId == R.id.indicator_shuffle) {
					// Without a playlist the current mode comes from getPlaylistMode, so the first
					// tap then always switches to SHUFFLE.
					Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
				} else if (resourceId == R.id.indicator_repeat) {
					// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF; without
					// a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(repeatMode) {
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
	}

	/**
	 * Writes the mode to our playlist and to the service's playlist (which may be the same
	 * object), then stores its enum name under "PLAYLIST_MODE" in the shared audio preferences.
	 * The options menu passes a null message, so only the shuffle indicator button produces a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service is updated through setRepeatMode instead of
	 * a playlist field, and the name is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Reuses a single toast so that quick changes replace the previous message.
	private void showToast(String message) {
		// The toast is first made with empty text and then retargeted with setText, so one
		// instance serves every later message.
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

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so the answer is true; from
	 * API 23 it is whatever Settings.System.canWrite reports for this app.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
	 * manager counts as available. The answer hides the ringtone menu entry and blocks
	 * TYPE_RINGTONE in setTrackAsSound.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isTelephonyAvailable;
		if ((telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			isTelephonyAvailable = true;
		} else {
			isTelephonyAvailable = false;
		}
		return isTelephonyAvailable;
	}

	/**
	 * With the menu item present the spinner is shown now; without it the request is remembered in
	 * refreshSpinning, which onCreateOptionsMenu checks after inflating the menu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the remembered request too, so a later menu rebuild does not start the spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * If this playlist is the one being played, update the title, time display and buttons.
	 */
	private void updatePlaybackUi() {
		// Does nothing unless the service is playing this playlist. The title is written only when
		// trackTitleView is not cached yet; playTrackAt and onStop clear that cache to force a
		// rewrite. removeCallbacks before postDelayed keeps a single progress loop when this runs
		// repeatedly.
		if(audioService != null) {
			if (isPlayingThisPlaylist()) {
				boolean isTrackLoaded = audioService.hasTrack();
				if (isTrackLoaded) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				updateControlButtons(isPlaying);
			}
		}
	}

	/**
	 * Update all the various play and pause buttons when the play state changes.
	 *
	 * @param isPlaying {@code true} if the audio is currently playing.
	 */
	private void updateControlButtons(boolean isPlaying) {
		// A service playing another playlist counts as not playing here, so this screen shows its
		// play button. Play and pause swap visibility; the stop button is not touched.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Examples: title "Song", album "A", artist "B", no details gives "Song (A, B)". Title "Song"
	 * with only details "D" gives "Song (D)". A remote item adds a space and its uri. Without a
	 * title only the uri is used, with no parentheses. A null item leaves the title empty. A
	 * non-empty result is wrapped in the listening_to string; an empty one is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Details are joined in the fixed order album, artist, description with ", " between them.
		// Example: no album, artist "B", description "D" gives "Song (B, D)"; adding a remote uri
		// "u" gives "Song (B, D) u" before the result is wrapped in listening_to.
		String albumName = "";
		String artistName = "";
		String title = "";
		if(audioItem != null) {
			title = audioItem.title;
			if(title != null && title.length() > 0) {
				albumName = audioItem.album;
				artistName = audioItem.artist;
				String shoutcast = audioItem.description;
				boolean hasAlbum;
				if (albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				boolean hasArtist;
				if (artistName != null && artistName.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				boolean hasShoutcast;
				if (shoutcast != null && shoutcast.length() > 0) {
					hasShoutcast = true;
				} else {
					hasShoutcast = false;
				}
				if (hasAlbum || hasArtist || hasShoutcast) {
					title += " (";
					if (hasAlbum) {
						title += albumName;
						if (hasArtist) {
							title += ", " + artistName;
						}
						if (hasShoutcast) {
							title += ", " + shoutcast;
						}
					} else if (hasArtist) {
						title += artistName;
						if (hasShoutcast) {
							title += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						title += shoutcast;
					}
					title += ")";
				}
				if(audioItem.isRemote()) {
					if(!(title.length() > 0)) {
						// nop
					} else {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				title = "";
				String path = audioItem.uri;
				if(path != null && path.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/** Sets the given track as ringtone, notification sound or alarm sound. */
	private void setTrackAsSound(int itemIndex, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not a live stream, and for TYPE_RINGTONE a telephony-capable device. Only when all pass
		// is the item, the playlist folder and the type handed to SetRingtoneService; its outcome
		// comes back as a broadcast to SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if(playlist != null) {
				final AudioItem audioItem;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					// Don't set an Internet stream as a ringtone, notification sound, or alarm sound.
					if (audioItem.type.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if(!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(	Radio97912.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio97912.this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
		String externalStorageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or removed storage gives
		// false.
		boolean isExternalStorageMounted = "mounted".equals(externalStorageState);
		return isExternalStorageMounted;
	}

	/**
	 * The pending pair is stored first because the grant can arrive later through
	 * onRequestPermissionsResult. Without the storage permission it either shows the rationale
	 * dialog or asks directly, using the sound type as request code; with it granted it maps 1, 2,
	 * 3 to TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM at once and clears the pair. Any other
	 * type does nothing beyond clearing.
	 */
	private void setRingtoneWithPermission(int permissionSoundType, int permissionItemIndex) {
		this.permissionSoundType = permissionSoundType;
		this.permissionItemIndex = permissionItemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads the field rather than the parameter; both hold the same
								// value because the method stored it before opening the dialog.
								ActivityCompat.requestPermissions(Radio97912.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio97912.this.permissionSoundType);
							} break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// The cancel button shares this listener with OK, so any answer
								// other than the positive button drops the pending request.
								Radio97912.this.permissionItemIndex = -1;
								Radio97912.this.permissionSoundType = -1;
							} break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio97912.this.permissionItemIndex = -1;
						Radio97912.this.permissionSoundType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionSoundType);
			}
		} else {
			switch (permissionSoundType) {
				case 1: {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				} break;
				case 2: {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case 3: {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				} break;
			}
			this.permissionSoundType = -1;
			this.permissionItemIndex = -1;
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager
	 * constants; setTrackAsSound only passes those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String typeName = getString(nameResourceId);
		return typeName;
	}

	/**
	 * Handle a click on a AudioList track.
	 */

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
		if (itemIndex < 0)
			return;

		playTrackAt(itemIndex);

		String eventName = getEventName();
		String appTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Called when a track is long-clicked, this creates the context menu to control
	 * the playback of the clicked track.
	 *
	 * @param contextMenu The context menu for this field.
	 * @param itemIndex The index of the item clicked in the list.
	 */

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// Each entry carries the track index as its item id and the action as its group id: 6
		// track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs
		// telephony, and track info is offered only for a non-null item.
		if(playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if(item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(showRingtoneOption && isTelephonyAvailable()) {
				contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(showNotificationOption) {
				contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmOption) {
				contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(showShareOption) {
				contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 cannot be a track index, so such entries go to the base class; track 0
		// uses id 0 and still passes.
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Only stores the item and shows the progress dialog; onPrepareDialog for
		// DIALOG_GETTING_TRACK_INFO is what actually starts the info lookup.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1: {
			// Each action runs only while its option is enabled, matching what
			// onCreateItemContextMenu offered.
			if (showRingtoneOption) {
				// The write-settings check comes before the storage check; when it fails,
				// requestWriteSettingsPermission stores the same pair and onActivityResult resumes
				// here through setRingtoneWithPermission.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemIndex);
				} else {
					requestWriteSettingsPermission(1, itemIndex);
				}
			}
		} break;

		case 2: {
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemIndex);
				} else {
					requestWriteSettingsPermission(2, itemIndex);
				}
			}
		} break;

		case 3: {
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemIndex);
				} else {
					requestWriteSettingsPermission(3, itemIndex);
				}
			}
		} break;

		case 4: {
			if (showShareOption) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// buildNowPlayingText returns an empty string for an item with neither
						// title nor uri; the station name then fills the share text.
						String shareText = buildNowPlayingText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									StationNames.getName(this, stationId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
		} break;

		case 11: {
			// Download the track and play it when it is ready
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator, because
					// PendingIntents that differ only in their extras would otherwise resolve to
					// one shared instance and carry the first one's extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemIndex);
					playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX",
							Radio97912_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", trackTitle);
					}
					// A nested PendingIntent that reloads the saved playlist file is packed into
					// the play intent along with the playlist id and manager prefix.
					Intent loadIntent = Radio97912_PlaylistManager.createLoadIntent(this, "Radio97912_playlist.json");
					playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// Through the bound cache service when available, otherwise through a
						// DOWNLOAD start intent carrying the same uri and the play PendingIntent
						// as its autoplay intent.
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
						String eventName = getEventName();
						String appTitle = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		} break;

		case 12: {
			// Download the track without playing it
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				// Only remote items that are not live streams can be downloaded; other items are
				// skipped silently.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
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
		} break;

		case 13: {
			// Cancelling needs the bound cache service; without it nothing is sent.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
		} break;

		case 14:
		case 15: {
			playTrackAt(itemIndex);
			String eventName = getEventName();
			String appTitle = getActivityTitleForAnalytics();
		} break;

		case 16: {
			// Pause (16) and stop (17) act only when the row is the current track of the playlist
			// the service holds, so a long-press on another row leaves playback alone.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} break;

		case 17: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} break;

		case 18: {
			// For the row the service is on, the service is reset and the cache value for that uri
			// set to 0; for any other row only the cache value is set, which needs the bound cache
			// service. The list is redrawn only if something was changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.reset();
					if (audioCacheService != null) {
						audioCacheService.setEntryInt(playlist.getUri(itemIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setEntryInt(playlist.getUri(itemIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} break;

		case 19: {
			// Delete the downloaded file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					// Deletion goes through a DELETE start intent when the cache service is not
					// bound, otherwise straight to deleteEntry.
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
		} break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
								DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// dismissing by back or outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	// Asks the user to allow this app to write system settings.
	private void requestWriteSettingsPermission(int soundType, int itemIndex) {
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult checks the permission again on return rather than trusting the screen's
		// result code.
		permissionSoundType = soundType;
		permissionItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
					startActivityForResult(intent, 50);
				} break;

				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					permissionItemIndex = -1;
					permissionSoundType = -1;
				} break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionItemIndex = -1;
				permissionSoundType = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Permission granted and a pair still pending leads into the storage step; permission
		// still missing drops the pair. Other request codes only go to the base class.
		if (requestCode == 50) {
			if(canWriteSettings()) {
				if((permissionSoundType != -1) && (permissionItemIndex != -1)) {
					setRingtoneWithPermission(permissionSoundType, permissionItemIndex);
				}
			} else {
				permissionSoundType = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * grantResults can be empty when the request was interrupted, which counts as a refusal. The
	 * pending pair is cleared for every request code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		permissionSoundType = -1;
		permissionItemIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either forced into the toolbar with its icon or removed entirely.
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
		// Without refreshEnabled the refresh item is removed and its field nulled, so
		// startRefreshAnimation falls back to just recording the request.
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean isHandled = false;
		boolean repeatAction = false;
		boolean shuffleAction = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch(menuItem.getItemId()) {
		case R.id.goto_current_track: {
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isHandled = true;
		} break;

		case R.id.share: {
			String trackTitle = "";
			// The service's text is used whenever it has a track, even one from another playlist.
			// A now-playing text equal to the no_track string is ignored, and a remote item's uri
			// is appended after a space.
			if(audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if(nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					trackTitle = getString(
							R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote()) {
					if(trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + audioItem.uri;
				}
			} else {
				// Without a service track, the playlist's current item is formatted by
				// buildNowPlayingText; a current index of -1 leaves the text empty for the station
				// fallback below.
				if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackTitle = buildNowPlayingText(audioItem);
				}
			}
			if(trackTitle.length() == 0) {
				trackTitle = getString(
						R.string.listening_to, StationNames.getName(this, stationId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(sendIntent);
			isHandled = true;
		} break;

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			isHandled = true;
		} break;

		case R.id.refresh: {
			// The scroll position is stored before expanding, so refreshPlaylistView can restore
			// it when the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();

			String eventName = getEventName();
			String appTitle = getActivityTitleForAnalytics();
			isHandled = true;
		} break;

		case R.id.shuffle_mode_off: {
			shuffleAction = true;
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		} break;

		case R.id.shuffle_mode_on: {
			shuffleAction = true;
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		} break;

		case R.id.repeat_mode_off: {
			repeatAction = true;
			repeatMode = Playlist.RepeatMode.OFF;
		} break;

		case R.id.repeat_mode_single: {
			repeatAction = true;
			repeatMode = Playlist.RepeatMode.ONE_TRACK;
		} break;

		case R.id.repeat_mode_all: {
			repeatAction = true;
			repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		} break;
		}

		if(repeatAction) {
			if(playlist != null) {
				// Repeat choices count as handled only with a playlist present; otherwise the item
				// falls through to the base class.
				setRepeatMode(repeatMode, null);
				isHandled = true;
			}
		} else if(shuffleAction) {
			// Shuffle selections are not marked as handled.
			setShuffleMode(shuffleMode, null);
		}

		return isHandled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", so the result is always "radio_event".
	 */
	private static String getEventName() {
		String eventName = "Radio";
		eventName = eventName.toLowerCase();
		eventName = eventName + "_event";
		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio97912_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Builds an empty playlist carrying the asset path, modes and owner id, publishes it through
	 * the manager's static setCurrentPlaylist, and starts the EXPAND action with the resource ids
	 * of the four track arrays. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR; the spinner started here runs until one of those arrives or
	 * onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usaflorida.Radio97912.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio97912_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String myAssetsFolder = "Radio97912/radio_playlist_0";
		expander.path = myAssetsFolder;
		String preferenceName = getClass().getName();
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the class name, the same id onCreate uses. isSameAs therefore matches
		// playlists built here, built in onCreate, or loaded from file.
		expander.ownerClassName = preferenceName;
		Playlist playlist = expander.build();
		Radio97912_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio97912_track_files);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97912_track_titles);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97912_track_descriptions);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97912_track_types);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97912_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call, handing it the cache service (null until
	 * cacheConnection connects), and afterwards only swaps the playlist. It then restores the
	 * scroll and applies the same one-shot autoplay rule as onServiceConnected, so whichever of
	 * the playlist and the service arrives last starts playback.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio97912);
			((PlaylistAdapter) adapter).setCacheService(audioCacheService);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if(playlist != null) {
			if(audioService != null) {
				boolean trackIndexIsValid = autoPlayTrackIndex >= 0;
				if(trackIndexIsValid) {
					Playlist serviceCurrentPlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSameAs(serviceCurrentPlaylist);
					boolean startPlaying = audioService.isStopped();
					if (!startPlaying) {
						if (audioService.isPaused() && !isCurrentPlaylist) {
							startPlaying = true;
						}
					}
					if(startPlaying) {
						playTrackAt(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if(autoPlayPending){
					Playlist serviceCurrentPlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSameAs(serviceCurrentPlaylist);
					boolean startPlaying = audioService.isStopped();
					if (!startPlaying) {
						if (audioService.isPaused() && !isCurrentPlaylist) {
							startPlaying = true;
						}
					}
					if(startPlaying) {
						playTrackAt(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * The playlist cursor moves even when nothing can play. Playback needs an adapter row at the
	 * index and a service object. trackTitleView is cleared so updatePlaybackUi rewrites the
	 * title; when not bound, the play intent is also used to bind and the UI update waits for
	 * onServiceConnected.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem adapterItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (adapterItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Hands a newly loaded playlist to the service, keeping the track it is playing.
	private void setActivePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist other than the one in the field, it is left alone unless
		// it is the same playlist by isSameAs. In that case the new playlist's index is matched to
		// the track the service is on: the old index if it still points at that item, otherwise a
		// search by item and then by uri. Example: old index 4 now holding another item, found by
		// uri at 6, gives index 6. The receivers assign the field before calling, so the equals
		// test compares against the new playlist itself.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 from both searches fails isValidIndex, leaving the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Shared by name, so shuffle and repeat settings written here land in one preferences file
		// used across activities.
		SharedPreferences preferences = getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The configured mode is fixed; the fallbacks only apply when none is configured.
		Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if(audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	private void restoreListPosition() {
		// getPreferences is private to this activity class; without a saved value the list scrolls
		// to row 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int defaultIndex = 0;
			int scrollIndex = preferences.getInt("listIndex", defaultIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	private void saveListPosition() {
		if(layoutManager == null) {
			return;
		}

		// findFirstCompletelyVisibleItemPosition gives -1 for an empty list or when no row is
		// fully visible, stored as 0. The playlist's playback state and current track are saved
		// alongside the scroll index.
		int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(scrollIndex == -1) {
			scrollIndex = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", scrollIndex);
				if (playlist != null) {
					String playbackStateString = playlist.playbackState.name();
					editor.putString("playerState", playbackStateString);
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the content view, so the stub and views looked up below already
		// exist here.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio97912_activity_title);

		// Inflating the stub before the findViewById calls below lets those lookups reach any
		// views the radio_controls layout adds; NO_ID keeps the inflated view's own id.
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if(musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(stationId == -1) {
			stationId = StationNames.getDefaultId(this);
		}

		boolean resumingTrackInfo = false;
		// Restores the info dialog text, status text and menu flags written by
		// onSaveInstanceState; a restored pending item marks a track info fetch to resume.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// Get the track that needs its info displayed
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				resumingTrackInfo = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotificationClick = false;
		if(intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotificationClick = intent.getBooleanExtra("fromNotification", false);
		}

		boolean firstResume = savedInstanceState == null;
		// Autoplay happens only on a fresh launch not opened from the notification. Example: after
		// rotation savedInstanceState is non-null, so both autoPlayPending and the index are
		// cleared.
		autoPlayPending = firstResume && !fromNotificationClick;
		if(!autoPlayPending) {
			autoPlayTrackIndex = -1;
		}

		// When the manager is idle an expandable playlist is loaded from its saved file, accepting
		// one up to 24 hours old (86,400,000 ms), or with a maximum age of 0 while the info dialog
		// is showing or resuming. A fixed playlist is built at once from the resource arrays.
		if(!Radio97912_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio97912_track_types, R.array.Radio97912_track_files);
			if (playlistExpandable) {
				refreshEnabled = true;
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !resumingTrackInfo) {
					maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hour
				}
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String myAssetsFolder = "Radio97912/radio_playlist_0";
				expander.path = myAssetsFolder;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(Radio97912.this,
						R.array.Radio97912_track_files, 
						R.array.Radio97912_track_titles, 
						R.array.Radio97912_track_descriptions, 
						R.array.Radio97912_track_types);
				String preferenceName = getClass().getName();
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = preferenceName;
				Playlist playlist = trackExpander.build();
				this.playlist = playlist;
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its result arrives later as a broadcast; only a fresh
			// launch recomputes the flags, and an expansion in progress gets the spinner back.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio97912_track_types, R.array.Radio97912_track_files);
				refreshEnabled = playlistExpandable;
			}

			if(Radio97912_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		int actionBarSwatch = -1;
		// -1 tells applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(actionBarSwatch);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	// Asks the playlist manager to load the saved playlist, accepting one up to the given age in milliseconds.
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		// The playlist manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
		// makes PlaylistManagerReceiver expand the playlist instead.
		Intent intent;
		intent = new Intent("com.ixlevan.usaflorida.Radio97912.PlaylistManager.action.LOAD", null, this,
				Radio97912_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97912_playlist.json");
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onStart() {
		// Binds the playback service with a START intent and the cache service, and registers the
		// three receivers, each guarded so a repeated onStart does not bind or register twice. The
		// closing updatePlaybackUi only acts once the service is already connected.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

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

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll index is saved on every pause so restoreListPosition has it after a rebuild.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		// Undoes onStart in order: saves an expandable playlist unless the manager is already
		// saving or expanding, cancels the cache task, unbinds both services and unregisters the
		// receivers. Cached views and the progress loop are dropped so they are looked up and
		// restarted on the next start.
		super.onStop();

		if(playlistExpandable) {
			if (!Radio97912_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if(serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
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

		// Reset cached UI components
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The playlist is published through the manager's static holder before the SAVE action starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent intent;
		intent = new Intent("com.ixlevan.usaflorida.Radio97912.PlaylistManager.action.SAVE", null, this, Radio97912_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97912_playlist.json");
		Radio97912_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		// A running info lookup is cancelled and the blinker stopped so neither keeps running for
		// a destroyed activity.
		if (trackInfoLoaderTask != null) {
			trackInfoLoaderTask.cancel(true);
			trackInfoLoaderTask = null;
		}
		pendingTrackInfoItem = null;
		progressBlinker.stop();

		if (audioService != null) {
			audioService = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed: after an expansion it is expanded again, after
		// a save it is reloaded with a one-day limit, and any other status does nothing.
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio97912_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long onDayMillis = 24 * 60 * 60 * 1000; // 24 hours (1 day)
				loadPlaylistWithMaxAge(onDayMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys mirror the reads in onCreate. The scroll offset is written only while the info
		// dialog is showing and inflated, so otherwise onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null) {
			// Save the track to show info for
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour; the controls background changes only for a real colour, while
		// the text colour is always applied.
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsView =  (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	private void applyToolbarColors(int textColor) {
		// With -1 the text colour comes from the toolbar theme; if no theme resolves, the previous
		// toolbarTextColor stays.
		if(textColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}

		toolbarAccentColor = toolbarTextColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN and both text labels recoloured,
		// so every control uses the toolbar text colour.
		ImageView button = (ImageView) findViewById(R.id.play);
		if(button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if(button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if(button != null) {
			button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Managed dialogs are created once per id and reused; onPrepareDialog fills them on every
		// show. Cancelling the progress dialog cancels the running lookup and removes the dialog
		// so it is rebuilt next time.
		Dialog dialog = null;
		switch(dialogId) {
		case DIALOG_TRACK_INFO:
			LayoutInflater dialogInflater = LayoutInflater.from(this);
			trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if(trackInfoLoaderTask != null) {
						trackInfoLoaderTask.cancel(true);
						trackInfoLoaderTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// The info dialog's five sections follow one rule: heading, divider line and text are
		// shown when the value is non-empty and hidden otherwise, so a section never appears with
		// a blank value.
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
		case DIALOG_TRACK_INFO:
		{
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					String titleText = trackInfoTitle;
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(titleText);
					}
					// Show/hide the artist info
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					// Show/hide the album info
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					// Show/hide the year info
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					// Show/hide the Shoutcast info
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					// Show/hide the description info
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// an immediate scrollTo would act on the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			// Starting the lookup here means it also restarts when the managed dialog is shown
			// again after rotation with a restored pending item.
			final AudioItem item = pendingTrackInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// Live streams are queried for their status only when the uri differs from
					// lastBadUrl; the last stream that failed goes straight to an empty info
					// dialog.
					boolean isNewTrackHtml = isNewTrackHtml(item.uri);
					if(isNewTrackHtml) {
						pendingTrackInfoItem = item;
						StreamInfoTask.DataListener listener = new StreamInfoTask.DataListener() {
							@Override
							public final void onError(String url, int code) {
								// A stream with no status page (codes -3 and -1) is remembered so
								// it is not queried again. An empty info dialog follows.
								if (code == -3 || code == -1) {
									lastBadUrl = item.uri;
								}
							}

							@Override
							public final void onTrackInfo(final TrackInfo2 result) {
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoLoaderTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo metadata) {
							// The metadata callback may run off the main thread, so dialog and
							// field updates are posted to the handler.
							handler.post(new Runnable()	{
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoLoaderTask = null;
									pendingTrackInfoItem = null;
									if (metadata == null) {
										showTrackInfo(item, TrackInfo2.empty());
										return;
									}
									trackInfoTitle = item.title;
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
									// An empty stream status string hides that section; file
									// metadata has no listener figures.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					if(item.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
						trackInfoLoaderTask = assetMetadataTask;
						try {
							String audioFileName = item.uri;
							String assetsFolder = playlist != null ? playlist.folder : null;
							String path = audioFileName;
							// The asset path is the playlist folder joined to the uri. Example:
							// folder "f", uri "t.mp3" gives "f/t.mp3"; a null or empty folder
							// leaves just "t.mp3".
							if(assetsFolder != null && !"".equals(assetsFolder)) {
								path = assetsFolder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetMetadataTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoLoaderTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									if (item != null) {
										showTrackInfo(item, TrackInfo2.empty());
									}
									}
								});
							}
						}
					} else {
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
						trackInfoLoaderTask = streamMetadataTask;
						streamMetadataTask.execute(item.uri);
					}
				}
			} else if(handler != null) {
				// With no pending item the spinner is removed at once; posting defers the removal
				// until onPrepareDialog has returned.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		} break;
		}
	}

	/**
	 * Returns true only for a non-null uri that differs from lastBadUrl, the last stream that
	 * answered with HTML. A null uri gives false.
	 */
	private boolean isNewTrackHtml(String trackFileName) {
		// A stream that failed before is not queried again
		boolean isNewTrackHtml = false;
		// Example: lastBadUrl "a", uri "b" gives true; uri "a" gives false.
		boolean isTrackDefined = trackFileName != null;
		if(isTrackDefined) {
			boolean isTrackPreviouslyShown = trackFileName.equals(lastBadUrl);
			if (!isTrackPreviouslyShown) {
				isNewTrackHtml = true;
			}
		}
		return isNewTrackHtml;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		// The lookup fields are cleared immediately, while the dialog swap waits for the handler
		// so it runs on the main thread.
		trackInfoLoaderTask = null;
		pendingTrackInfoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// Stream details are added only for a result other than the TrackInfo2.empty()
					// instance.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						// Example: title "Morning" and song "X" give "Morning", two line
						// separators, then "X". The status block lists online state, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						String newLine = System.getProperty("line.separator");
						// The song reported by the stream follows the track title
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// Add information about the stream itself
						shoutcast = getString(trackInfo.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_current_listeners,
								Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
						trackInfoShoutcast = shoutcast;
					}
					// Artist, album and year come only from file metadata, so they are blanked
					// here for every stream result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewTrackHtml(audioItem.uri);
				}
			});
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache events need no handling here.
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}
			if("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown name, so the service must send one of
				// the PlaybackState constant names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updateControlButtons(false);
					if(progressBlinker != null && currentTimeView != null) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Stopping clears the title, except when it already shows the no_track text.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if(audioService != null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					updateControlButtons(true);
					if(progressBlinker != null && currentTimeView != null) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// updatePlaybackUi restarts the one-second progress loop; the blink stops and the
				// label is forced visible in case a tick had hidden it.
				case Playing:
					updatePlaybackUi();
					updateControlButtons(true);
					if(progressBlinker != null && currentTimeView != null) {
						progressBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updateControlButtons(false);
					if(progressBlinker != null) {
						progressBlinker.start();
					}
					break;

				default:
					break;
				}

				// Each state change restarts the cache sync so row states such as PLAYING or
				// PAUSED follow the player.
				if (audioCacheService != null) {
					if (cacheUpdateTask != null) {
						cacheUpdateTask.cancel(true);
					}
					cacheUpdateTask = new CacheUpdateTask();
					cacheUpdateTask.activity = Radio97912.this;
					cacheUpdateTask.execute();
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(position);
					String positionText = TimeFormatter.format(position);
					setCurrentTimeText(positionText);
				} else {
					String positionText = TimeFormatter.format(position);
					setCurrentTimeText(positionText);
				}
			} else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A real text arriving while the
				// service is stopped is blanked unless the status already reads no_track; example:
				// stopped, status "Song A", new text "Song B" gives an empty title.
				if(trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
				if(error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is set even when the title view is missing, so the value still reaches
		// onSaveInstanceState.
		statusText = trackTitle;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		// The label is looked up lazily and cached; onStop does not clear it, so the same view is
		// reused across restarts.
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False without a service or a playlist; otherwise it follows Playlist.isSameAs, not
		// object identity.
		boolean isPlayingThisPlaylist = false;
		if(audioService != null && playlist != null) {
			Playlist playlistRef = audioService.getPlaylist();
			// Compare with the playlist held by the service
			if(playlist.isSameAs(playlistRef)) {
				// This is the playlist being played
				isPlayingThisPlaylist = true;
			}
		}
		return isPlayingThisPlaylist;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs further handling here.
			boolean isCompleted = "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action);
			if (isCompleted) {
			} else if ("com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Setup callbacks for playlist manager service events.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Both LOADED and EXPANDED take the new playlist from the manager's static holder, force
		 * repeat OFF and the getPlaylistMode shuffle, and pass it to setActivePlaylist before
		 * redrawing. restartPlaying is decided against the old playlist before the field is
		 * replaced, so a service that held none or an equivalent one is then given the new object
		 * outright.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service if it plays none or this one
				boolean restartPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlistRef = Radio97912_PlaylistManager.getCurrentPlaylist();
				if(playlistRef != null) {
					playlist = playlistRef;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setActivePlaylist(playlist);
					refreshPlaylistView();

					// Only the loaded playlist is saved back here; an expanded one was already
					// saved by the manager, since expandPlaylist asks it to save after expanding.
					savePlaylistToFile();
					if (restartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if(audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service if it plays none or this one
				boolean restartPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlistRef = Radio97912_PlaylistManager.getCurrentPlaylist();
				if(playlistRef != null) {
					playlist = playlistRef;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setActivePlaylist(playlist);
					refreshPlaylistView();
					if (restartPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usaflorida.Radio97912.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
					// spinner, other errors change nothing.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
					} break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Brings cache entries in line with local files and the player's state on a worker thread,
	 * reading the activity's fields directly. It returns whether any entry changed, and
	 * onPostExecute redraws the list only then.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
		Radio97912 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean result = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist =
							playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, rows are compared with an empty
						// item instead of the service's current one.
						currentItem = AudioItem.empty();
					}
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem validItem = playlist.getItem(i);
						if (validItem != null) {
							String remoteFileName = validItem.uri;
							boolean isCurrentTrack = validItem.isSameAs(currentItem);

							if (audioCacheService.isLoaded(remoteFileName)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(remoteFileName);
								// A copied entry whose local file is gone loses its flag.
								if (cacheItem.pinned) {
									boolean copyInAccessibleLocation = false;
									if (audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
										if (localFile.exists()) {
											copyInAccessibleLocation = true;
										}
									}
									if (!copyInAccessibleLocation) {
										audioCacheService.setEntryFlag(remoteFileName, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean copyInAccessibleLocation = false;
									if (audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
										if (localFile.exists()) {
											copyInAccessibleLocation = true;
										}
									}
									if (copyInAccessibleLocation) {
										audioCacheService.setEntryFlag(remoteFileName, true);
									} else {
										audioCacheService.setStatus(remoteFileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when NetworkState allows
								// downloads, and only for remote items that are not live streams.
								boolean needsDownload =
										state == CacheItem.CacheState.QUEUED &&
												downloadAllowed;
								if (needsDownload) {
									boolean isUriAccessible = validItem.isRemote() && !validItem.type.isLiveStream();
									if (isUriAccessible) {
										audioCacheService.download(validItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// An entry left in PLAYING or STREAMING that is not the
									// service's current track of this playlist is set to STOPPED.
									boolean isReallyPlaying =
											isCurrentPlaylist &&
											isCurrentTrack;
									if (!isReallyPlaying) {
										audioCacheService.setStatus(remoteFileName, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}

							}
							// The current track is marked STREAMING or PLAYING by isStreaming
							// while playing, and PAUSED while paused; a stopped service leaves its
							// state as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									boolean isStreaming = audioService.isStreaming();
									if (isStreaming) {
										audioCacheService.setStatus(remoteFileName, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(remoteFileName, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(remoteFileName, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}

				} else {
					// Without the playback service only the file checks run; no playback states
					// are written.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem validItem = playlist.getItem(i);
						if (validItem != null) {
							String remoteFileName = validItem.uri;
							if (audioCacheService.isLoaded(remoteFileName)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(remoteFileName);
								if (cacheItem.pinned) {
									boolean copyInAccessibleLocation = false;
									if (audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
										if (localFile.exists()) {
											copyInAccessibleLocation = true;
										}
									}
									if (!copyInAccessibleLocation) {
										audioCacheService.setEntryFlag(remoteFileName, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean copyInAccessibleLocation = false;
									if (audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File localFile = new File(audioCacheService.getLocalPath(cacheItem.fileName));
										if (localFile.exists()) {
											copyInAccessibleLocation = true;
										}
									}
									if (copyInAccessibleLocation) {
										audioCacheService.setEntryFlag(remoteFileName, true);
									} else {
										audioCacheService.setStatus(remoteFileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}

				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so the cast cannot fail; a cancelled
			// task skips the redraw.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
		}

		@Override
		protected final void onCancelled() {
			return;
		}
	}

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * volatile because StreamInfoTask's onError writes it while the main thread reads it in
	 * isNewTrackHtml; it is saved across rotation under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared once a result is shown.
	 */
	TrackInfoTask trackInfoLoaderTask;
	private boolean retainingInstance;
}

/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * drive a bound AudioService, with an AudioCacheService for downloads and cache state. The
 * playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager service, whose replies arrive as local broadcasts in PlaylistManagerReceiver. onStart
 * binds both services and registers the three receivers, and onStop undoes all of it, so service
 * fields and receivers are live only between those calls. Player broadcasts update the title,
 * elapsed time and buttons, and restart a CacheRefreshTask that reconciles cache entries. Track
 * info uses dialog 3 (progress) while a metadata task runs, then dialog 2. Setting a ringtone
 * walks through write-settings and storage permissions, with pendingPermissionRequest and
 * pendingTrackIndex holding the request between the steps.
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

/**
 * Passes itself to PlaylistAdapter as click listener and context menu listener, so row taps end in
 * onItemClick and long presses end in onCreateItemContextMenu.
 */
public class Radio97924 extends AndromoActivity
  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener {

  private static boolean enabledByDefault = true;

  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
   * the instance state and compared with the no_track string when playback stops.
   */
  private String statusText;
  private CacheLoadState cacheLoadState;

  private AudioCacheService audioCacheService;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * serviceBinding is true from the bindService call until onStop, and serviceBound becomes true
   * in onServiceConnected. onStart checks both so it never binds twice, and onStop unbinds when
   * either is set.
   */
  private boolean serviceBinding;
  private boolean serviceBound;
  private boolean audioCacheBound;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one reconciliation task is kept; each player state change cancels the previous one
   * before starting a new one.
   */
  private CacheRefreshTask refreshTask;

  /**
   * Per-item context menu switches, fixed in the constructor: share on, ringtone, notification and
   * alarm off.
   */
  private boolean showRingtoneOption;
  private boolean showNotificationOption;
  private boolean showAlarmOption;
  private boolean showShareOption;
  private boolean showShareAction;
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. It is cleared once
   * refreshAdapter or onServiceConnected has decided whether to start track 0.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh progress was requested before the options menu existed;
   * onCreateOptionsMenu replays it once the refresh item is available.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item. It follows playlistExpandable and is saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * -1 until onCreate replaces it with the default station id; the share actions use it for the
   * station name fallback.
   */
  int stationId;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Request code in flight: 1 ringtone, 2 notification, 3 alarm, -1 none. It pairs with
   * pendingTrackIndex and both go back to -1 together on every finish or cancel path.
   */
  private int pendingPermissionRequest;
  private int pendingTrackIndex;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. When set, it takes
   * precedence over the generic auto-play of track 0.
   */
  private int autoPlayTrackIndex;
  private int lastRotation;
  private int themeColor;
  private int buttonTint;
  private int toolbarColor;
  /**
   * One reused Toast, so quick repeated messages replace each other instead of queueing.
   */
  private Toast toast;
  /**
   * Visibility phase of the blinking elapsed time, flipped on each blink timer tick.
   */
  private boolean timeVisible;

  /**
   * Builds the "listening to" text. A titled item gives "title (album, artist, year)", with
   * missing parts and their commas dropped. For example title "Song", album "A", year "1999" gives
   * "Song (A, 1999)". An untitled item falls back to its URI, then to "". Remote items get " " plus
   * the URI appended. An empty text is returned unwrapped.
   */
  private String describeNowPlaying(AudioItem item) {
    String nowPlaying;
    if (item == null || item.title == null || item.title.length() == 0) {
      nowPlaying = item == null || item.uri == null || item.uri.length() <= 0 ? "" :item.uri;
    } else {
      nowPlaying = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      if (hasAlbum || hasArtist || hasYear) {
        // Other combinations trace the same way: album "A", artist "B", year "1999" gives "Song
        // (A, B, 1999)", and artist alone gives "Song (B)".
        nowPlaying += " (";
        if (hasAlbum) {
          nowPlaying += album;
          if (hasArtist) {
            nowPlaying += ", " + artist;
          }

          if (hasYear) {
            nowPlaying = nowPlaying + ", " + year;
          }
        } else if (hasArtist) {
          nowPlaying += artist;
          if (hasYear) {
            nowPlaying = nowPlaying + ", " + year;
          }
        } else if (hasYear) {
          nowPlaying += year;
        }

        nowPlaying = nowPlaying + ")";
      }

      if (item.isRemote()) {
        if (nowPlaying.length() > 0) {
          nowPlaying = nowPlaying + " ";
        }

        nowPlaying = nowPlaying + item.uri;
      }
    }

    return nowPlaying.length() > 0 ? getString(R.string.listening_to, new Object[]{nowPlaying}) : nowPlaying;
  }

  /**
   * Lower-cases the activity type, giving "radio_event".
   */
  private static String analyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Fixed feature switches for this screen: time display and now-playing text are on, the cache
   * and seeking are off.
   */
  private static boolean hasTimeDisplay() {
    return true;
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  private static boolean isSeekEnabled() {
    return false;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  /**
   * Loaded and expanded playlists get their repeat mode from here, so each reload starts with
   * repeat OFF whatever the menu chose before.
   */
  private static Playlist.RepeatMode repeatModeOff() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Applies the mode to the service first, then to the local playlist, then stores its enum name
   * under REPEAT_MODE. commit writes synchronously. A toast appears only for a non-empty message,
   * so the options menu passes null to change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = this.getPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * Sets the mode on both the local playlist and the service's playlist, which may be the same
   * object after onServiceConnected adopted it. The name is then persisted under PLAYLIST_MODE,
   * and a toast is shown only for a non-empty message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = this.getPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  private Playlist.ShuffleMode currentPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Maps a RingtoneManager type to its label. Any type other than ringtone, notification or alarm
   * throws IllegalArgumentException, so callers must pass one of those three.
   */
  private String ringtoneTypeName(int type) {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
   * telephony for the ringtone type. The first failure shows a long toast and returns. On success
   * the work goes to SetRingtoneService, whose outcome comes back as RINGTONE_SET or ERROR
   * broadcasts.
   */
  private void setAsRingtone(int index, int type) {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type needs a phone; notification and alarm sounds are still allowed
          // on devices without telephony.
          if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the type travel as extras, so the service can find
          // the file without this activity.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * A null TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE hides and
   * refuses the ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Stores the request and index first, because the rationale dialog and the system permission
   * result arrive later and read them from the fields. With the permission already granted it acts
   * at once and clears them. Otherwise it shows a rationale dialog, where OK requests the
   * permission and Cancel or dismissal clears, or it asks directly and onRequestPermissionsResult
   * completes the job.
   */
  private void requestRingtonePermission(int request, int index) {
    this.pendingPermissionRequest = request;
    this.pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Radio97924.this.pendingPermissionRequest = -1;
                Radio97924.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio97924.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio97924.this.pendingPermissionRequest);
                return;
              default:
                Radio97924.this.pendingPermissionRequest = -1;
                Radio97924.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio97924.this.pendingPermissionRequest = -1;
            Radio97924.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code here is the same 1, 2 or 3, and onRequestPermissionsResult uses it to
      // pick the ringtone type.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
      return;
    }
    // The codes match the context menu group ids 1 to 3 and the permission result codes, so all
    // three paths map to the same RingtoneManager types.
    switch (request) {
      case 1:
        this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument (BUTTON_POSITIVE
   * or BUTTON_NEGATIVE).
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only while playing and only when the service holds this screen's playlist;
   * otherwise play is shown. The buttons are looked up lazily because onStop and layout changes
   * can leave the fields unset.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && this.isPlaylistActive();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Maps the cache file name to its local path through the cache service and checks that the file
   * exists. It returns false with no bound cache service or an empty path.
   */
  private boolean isFileDownloaded(String path) {
    return this.audioCacheService != null && path != null && path.length() > 0
            && new File(this.audioCacheService.getLocalPath(path)).exists();
  }

  /**
   * OK opens the system write-settings screen for this package with request code 50. The pending
   * fields stay set while that screen is open, so onActivityResult can go on to the storage
   * permission step.
   */
  private void requestWriteSettingsPermission(int request, int index) {
    this.pendingPermissionRequest = request;
    this.pendingTrackIndex = index;
    this.showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Radio97924.this.pendingPermissionRequest = -1;
            Radio97924.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
            Radio97924.this.startActivityForResult(intent, 50);
            return;
          default:
            Radio97924.this.pendingPermissionRequest = -1;
            Radio97924.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        Radio97924.this.pendingPermissionRequest = -1;
        Radio97924.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * True only for a non-null URL that differs from lastBadUrl.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(this.lastBadUrl);
  }

  /**
   * Aligns the new playlist with what the service is playing, then hands it to the service. When
   * the service holds a different playlist object that is not the same list, it returns and leaves
   * the service alone. The index is the service's own current index if it still points at the
   * current item, or else a search by item and then by URI. For example, an item playing at index
   * 4 that sits at index 2 in a reordered list gives setCurrentIndex(2).
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.equals(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state so the adapter rows show playing or paused on the
        // new list object.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Creates the adapter the first time, with this activity as all three listeners and the radio
   * row layout; after that it only swaps the playlist. It then restores the scroll position and
   * runs auto-play. That step needs both a playlist and a bound service, so whichever of this call
   * and onServiceConnected comes later starts playback.
   */
  private void refreshAdapter() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio97924));
      ((PlaylistAdapter) this.recyclerView.getAdapter()).setCacheService(this.audioCacheService);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    this.restoreListPosition();
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrackIndex >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // && binds tighter than ||: playback starts when stopped, or when paused on another
        // playlist. A playing service is never interrupted.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrack(this.autoPlayTrackIndex);
        }
        this.autoPlayTrackIndex = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          this.playTrack(0);
        }
      }
      // Reached from both branches, so after one attempt neither the explicit index nor the
      // generic auto-play fires again.
      this.autoPlayPending = false;
    }
  }

  /**
   * Named file shared by the repeat and shuffle modes. The list position uses
   * Activity.getPreferences, a separate per-activity file.
   */
  private SharedPreferences getPreferences() {
    return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Scrolls to the saved first fully visible row, or to 0 when nothing was saved.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Expands the refresh item's action view to show progress. Before the menu exists, it records
   * progressPending for onCreateOptionsMenu instead.
   */
  private void showRefreshAction() {
    boolean pending;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.progressPending = pending;
  }

  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressPending = false;
  }

  /**
   * Hands the manager an empty playlist descriptor through its static setter, then asks it to
   * expand the resource arrays into tracks and save the result to the JSON file. The reply is
   * PLAYLIST_EXPANDED or ERROR, and both end the progress started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlevan.usaflorida.Radio97924.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio97924_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio97924/radio_playlist_11";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.currentPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio97924_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97924_track_files);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97924_track_titles);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97924_track_descriptions);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97924_track_types);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97924_playlist.json");
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    this.showRefreshAction();
  }

  /**
   * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. A
   * PLAYLIST_NOT_LOADED reply makes the receiver fall back to expandPlaylist.
   */
  private void refreshPlaylist(long maxAge) {
    Intent intent = new Intent("com.ixlevan.usaflorida.Radio97924.PlaylistManager.action.LOAD", null, this,
            Radio97924_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97924_playlist.json");
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The playlist goes through the manager's static setter before the SAVE intent starts, so the
   * manager has it when the intent is handled.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlevan.usaflorida.Radio97924.PlaylistManager.action.SAVE", null, this,
            Radio97924_PlaylistManager.class);
    intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97924_playlist.json");
    Radio97924_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Forces the time visible, because stopping the blink can leave it in its invisible phase.
   */
  private void stopTimedToggle() {
    if (this.timedToggle != null && this.timeCurrentView != null) {
      this.timedToggle.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startTimedToggle() {
    if (this.timedToggle != null) {
      this.timedToggle.start();
    }
  }

  /**
   * Gate for most UI updates: true only when the service holds a playlist that is the same as this
   * screen's. Player broadcasts about other playlists are ignored through it.
   */
  private boolean isPlaylistActive() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Stores the first fully visible row, with -1 (nothing fully visible, as in an empty list)
   * stored as 0, plus the playback state name and current track index.
   */
  private void saveListPosition() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Called from metadata callbacks. Clearing the task fields first keeps the progress cancel
   * listener from cancelling a finished task. The dialog work is posted to the handler so that the
   * progress dialog is removed and the info dialog shown on the main thread, with scroll reset to
   * the top.
   */
  void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
    this.metadataTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          Radio97924.this.removeDialog(3);
          Radio97924.this.setTrackInfo(trackItem, info);
          Radio97924.this.trackInfoScrollY = 0;
          Radio97924.this.showingTrackInfo = true;
          Radio97924.this.showDialog(2);
          Radio97924.this.isNewUrl(trackItem.uri);
        }
      });
    }
  }

  /**
   * With real info, the title becomes the item title, a blank line, then the song title. The stats
   * block holds five lines: status, current and unique listeners, peak, max and bitrate. Without
   * info it is the item title and empty stats. Artist, album and year are always blanked, so
   * onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem trackItem, TrackInfo2 info) {
    String shoutcastText;
    // The check compares with TrackInfo2.empty() by reference, as the callers pass that value for
    // no info.
    if (info != null && info != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0
              ? trackItem.title + lineSeparator + lineSeparator + info.getSongTitle() : trackItem.title;
      shoutcastText = new StringBuilder()
              .append(getString(info.online != 0 ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)).append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, info.maxListeners))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, info.bitrate))
              .toString();
    } else {
      this.trackInfoTitle = trackItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = trackItem.description;
  }

  /**
   * statusText is updated even when the view is not found, so saved state still holds the latest
   * title.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Below API 23 there is no separate write-settings grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void setTimeCurrentText(String text) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(text);
    }
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * A color of -1 means the color comes from the toolbar theme's text color. When no toolbar theme
   * is set, themeColor keeps its earlier value from the constructor or a previous call. The color
   * is then applied with SRC_IN tint to the play, pause and stop images and as text color to the
   * title and time.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.themeColor = color;
      }
    } else {
      this.themeColor = color;
    }
    this.buttonTint = this.themeColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.buttonTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.themeColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.themeColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Clears the seek bar and shows "0:00". It is used when playback stops.
   */
  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    this.setTimeCurrentText("0:00");
  }

  /**
   * Does nothing unless this playlist is active. A position of -1 shows "0:00". While playing, any
   * pending progressUpdater is removed before posting a new one a second later, so repeated calls
   * never start two update chains.
   */
  private void syncPlayerUi() {
    if (this.audioService != null && this.isPlaylistActive()) {
      if (this.audioService.hasTrack()) {
        if (this.trackTitleView == null) {
          // The title is fetched only when the view is not cached; playTrack and onStop null that
          // field to force a refresh here.
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        this.setTimeCurrentText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (this.audioService.isPlaying() && this.timeCurrentView != null) {
          this.timeCurrentView.removeCallbacks(this.progressUpdater);
          this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setTimeCurrentText("0:00");
      }
      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Sets the index, then acts only if the adapter has an item there and the service is bound. The
   * playlist goes to the service and a play intent carries the index. Without a bound service, the
   * same intent is used to bind, and the UI sync then happens in onServiceConnected. recyclerView
   * must already be set.
   */
  private void playTrack(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      // Drops any play request still waiting for a playlist, so the play intent plays the newly
      // selected track.
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling the cached view makes the next syncPlayerUi reload the now-playing title.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      this.syncPlayerUi();
    }
  }

  private static AndromoActivity.ParentChecker parentChecker;

  static {
    parentChecker = new AndromoActivity.ParentChecker();
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    this.playTrack(index);
    analyticsEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry uses its group id for the action and its item id for the track index, and
   * onContextItemSelected reads both back. Group 6 is track info and groups 1 to 4 are ringtone,
   * notification, alarm and share, each shown only if its switch is on. The ringtone entry also
   * needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem trackItem = this.playlist.getItem(index);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.showRingtoneOption && this.hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationOption) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmOption) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareOption) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio97924_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The parent screen is found through the shared static checker, using the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {

    this.setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles cache entries with files on disk and with the player's state, off the main thread,
   * and returns a Boolean telling whether anything changed. The caller must set activity before
   * execute. The loop stops early once the task is cancelled.
   */
  final class CacheRefreshTask extends AsyncTask {

    Radio97924 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      AudioCacheService cache = activity.audioCacheService;
      if (currentPlaylist != null && cache != null) {
        boolean download = NetworkState.isDownloadAllowed();
        AudioService player = activity.audioService;
        if (player != null) {
          boolean active = currentPlaylist.isSameAs(player.getPlaylist());
          // When another playlist is active, AudioItem.empty() is used so that no row counts as
          // the current one.
          AudioItem current = active ? player.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !this.isCancelled(); ++i) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (cache.isLoaded(uri)) {
                CacheItem info = cache.getCacheItem(uri);
                // pinned entries lose the flag unless the local file still exists.
                if (info.pinned) {
                  if (!activity.isFileDownloaded(info.fileName)) {
                    cache.setEntryFlag(uri, false);
                    changed = true;
                  }
                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isFileDownloaded(info.fileName)) {
                    cache.setEntryFlag(uri, true);
                  } else {
                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState state = info.state;
                // Queued entries start downloading only when the network allows it, and only for
                // remote, non-live items. Rows still marked playing or streaming that are not the
                // current item of the active playlist are marked STOPPED.
                if (download && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    cache.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                  cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Only the current item of the active playlist gets here. It is marked streaming,
              // playing or paused from the player. A stopped player leaves the entry as it is and
              // does not count as a change.
              if (!active || !isCurrent) continue;
              if (player.isPlaying()) {
                if (player.isStreaming()) {
                  cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
              } else {
                if (!player.isPaused()) continue;
                cache.setStatus(uri, CacheItem.CacheState.PAUSED);
              }
              changed = true;
            }
          }
        } else {
          // Without a bound player only the file checks run, so no playing states are touched.
          int size = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < size && !this.isCancelled(); ++i) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cache.isLoaded(uri)) {
                CacheItem info = cache.getCacheItem(uri);
                if (info.pinned) {
                  if (!activity.isFileDownloaded(info.fileName)) {
                    cache.setEntryFlag(uri, false);
                    changed = true;
                  }
                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isFileDownloaded(info.fileName)) {
                    cache.setEntryFlag(uri, true);
                  } else {
                    cache.setStatus(uri, CacheItem.CacheState.NONE);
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

    /**
     * Skips the redraw when the task was cancelled, since a newer task will report instead.
     */
    @Override
    protected void onPostExecute(Object change) {
      Boolean result = (Boolean)change;
      if (!this.isCancelled() && result && activity.recyclerView != null) {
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

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
      String action = intent.getAction();
      if (!"com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's replies: LOADED and EXPANDED install the new playlist, NOT_LOADED falls
   * back to expansion, and ERROR can end the progress. SAVED needs no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
      String action = intent.getAction();
      boolean updateService;
      if ("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the local playlist is replaced: the service gets the new list only if it
        // holds no playlist or holds the same list as the old local one. A service playing some
        // other playlist is left alone.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        } else {
          updateService = true;
        }

        Playlist.RepeatMode repeatMode = repeatModeOff();
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
        Playlist currentPlaylist = Radio97924_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          // The manager's static playlist becomes the local one, with repeat forced OFF and the
          // current shuffle mode. It is synced with the service, shown, and then saved back to its
          // file.
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          isSeekEnabled();
          hasTimeDisplay();
          syncPlayerUi();
          // A paused player on this playlist restarts the blinking time, since the UI was just
          // refreshed.
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimedToggle();
          }

          isCacheEnabled();
        }
        return;
      }

      if ("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }

      // Same install steps as LOADED, but without the save, because the expand request already
      // asked the manager to save after expanding. The progress is hidden whether or not a
      // playlist came back.
      if ("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        } else {
          updateService = true;
        }

        Playlist.RepeatMode repeatMode = repeatModeOff();
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
        Playlist currentPlaylist = Radio97924_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          isCacheEnabled();
        }

        hideRefreshAction();
        return;
      }

      // The condition holds only for the ERROR action. Of its statuses, only ERROR_EXPANDING ends
      // the refresh progress.
      if (!"com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The STATUS extra must be a PlaylistStatus constant name. valueOf throws
          // IllegalArgumentException for any other string.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

  /**
   * Every player broadcast is ignored unless the service holds this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistActive()) {
        if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
          intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
          // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for null or
          // any other string.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
            // Preparing shows the new title and the pause button at once and resets progress to
            // "0:00" before any position arrives.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
              stopTimedToggle();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setTimeCurrentText("0:00");
              break;
            case Playing:
              isSeekEnabled();
              hasTimeDisplay();
              syncPlayerUi();
              updatePlayPauseButtons(true);
              stopTimedToggle();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startTimedToggle();
              break;
            // A stopped player clears the title, unless it already shows the no_track message.
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopTimedToggle();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }

          // Each state change restarts cache reconciliation so row badges follow the new state,
          // cancelling any run still in progress.
          if (audioCacheService != null) {
            if (refreshTask != null) {
              refreshTask.cancel(true);
            }
            refreshTask = new CacheRefreshTask();
            refreshTask.activity = Radio97924.this;
            refreshTask.execute();
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          // Positions arrive in the SEEK_POSITION extra, defaulting to 0, and are formatted by
          // TimeFormatter.
          if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
              int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setTimeCurrentText(TimeFormatter.format(position));
            } else {
              hasTimeDisplay();
              int position = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
              setTimeCurrentText(TimeFormatter.format(position));
            }
            return;
          }

          // A missing or empty text shows no_track. Non-empty text that arrives while the player
          // is stopped is blanked, unless the title currently shows no_track.
          if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            showsNowPlayingText();
            String nowPlayingText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
              if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            } else {
              nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
            return;
          }

          if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action)) {
            return;
          }

          // Player errors replace the title with the message, when one is given.
          if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
              setTrackTitle(errorMessage);
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
      isCacheEnabled();
    }
  }

  /**
   * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, saved across recreation and reapplied after layout.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched. It is saved across recreation so the fetch can restart, and
   * onPrepareDialog reads it for dialog 3.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata fetch, cancelled by the progress dialog's cancel and by onDestroy.
   */
  TrackInfoTask metadataTask;
  /**
   * Created in the constructor on the creating thread, so runnables posted from metadata callbacks
   * run on the main thread.
   */
  private Handler handler;

  /**
   * Order matters: the controls stub is inflated before the buttons are looked up, and the
   * RecyclerView and layout manager exist before any refreshAdapter call. Saved state is restored
   * before the auto-play and playlist decisions that read it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Radio97924_activity_title);

    ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton)this.findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.stationId == -1) {
      this.stationId = StationNames.getDefaultId(this);
    }

    boolean showTrackInfo = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was running, so it counts as showing track info.
      if (this.pendingTrackItem != null) {
        showTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        this.setTrackTitle(statusText);
      }

      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = this.getIntent();
    if (intent != null) {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play is allowed only on a fresh launch not started from a notification. Otherwise the
    // explicit index is dropped too, so recreation never restarts playback.
    this.autoPlayPending = savedInstanceState == null && !fromNotification;
    if (!this.autoPlayPending) {
      this.autoPlayTrackIndex = -1;
    }
    // When the manager is idle, an expandable playlist is loaded from its JSON file, with max age
    // 0 while track info is being restored and 86400000 ms (one day) otherwise. A plain playlist
    // is built at once from the resource arrays and shown.
    if (!Radio97924_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97924_track_types, R.array.Radio97924_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge = showTrackInfo ? 0L : 86400000L;
        this.refreshPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio97924/radio_playlist_11";
        builder = builder.addTracks(this, R.array.Radio97924_track_files, R.array.Radio97924_track_titles, R.array.Radio97924_track_descriptions, R.array.Radio97924_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Radio97924.this.getClass().getName();
        this.playlist = builder.build();
        this.refreshAdapter();
      }
    } else {
      // When the manager is already busy, as after recreation, no second request starts. Its reply
      // arrives through the receiver registered in onStart, and a running expansion shows progress
      // again.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97924_track_types, R.array.Radio97924_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Radio97924_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)this.getSystemService("window");
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      this.lastRotation = d.getRotation();
    }

    this.applyThemeColors(-1);

  }

  /**
   * Dialog 2 shows track info; its OK and cancel clear showingTrackInfo so recreation does not
   * reopen it. Dialog 3 is an indeterminate progress whose cancel stops the metadata task and
   * removes itself.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d;

    ProgressDialog progress;
    switch (id) {

      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        d = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Radio97924.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Radio97924.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        progress = new ProgressDialog(this);
        d = progress;
        progress.setMessage(Radio97924.this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (Radio97924.this.metadataTask != null) {
              Radio97924.this.metadataTask.cancel(true);
              Radio97924.this.metadataTask = null;
              Radio97924.this.pendingTrackItem = null;
              Radio97924.this.removeDialog(3);
            }

          }
        });
        break;
      default:
        d = super.onCreateDialog(id);
    }

    return d;
  }

  /**
   * Share is pinned to the toolbar when enabled and removed otherwise. Refresh is kept only for
   * expandable playlists, and a progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.showShareAction) {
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
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * For dialog 2, each section is shown with its heading and divider only when its text is
   * non-empty, otherwise all three are hidden. For dialog 3, preparing the dialog starts the fetch
   * for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int dialogNum, Dialog d) {
    super.onPrepareDialog(dialogNum, d);
    if (dialogNum == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        View headingView;
        final View title = this.trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          ((TextView) title).setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : Radio97924.this.getString(R.string.track_has_no_title));
        }

        final View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
        headingView = this.trackInfoView.findViewById(R.id.artist_line);
        final View artistView = this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (artistView != null) {
            ((TextView) artistView).setText(this.trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }

          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
        headingView = this.trackInfoView.findViewById(R.id.album_line);
        final View albumView = this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (albumView != null) {
            ((TextView) albumView).setText(this.trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }

          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearHeader = this.trackInfoView.findViewById(R.id.year_line);
        final View yearView = this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (yearHeader != null) {
            yearHeader.setVisibility(View.VISIBLE);
          }

          if (yearView != null) {
            ((TextView) yearView).setText(this.trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (yearHeader != null) {
            yearHeader.setVisibility(View.GONE);
          }

          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final View shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.VISIBLE);
          }

          if (shoutcastView != null) {
            ((TextView) shoutcastView).setText(this.trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.GONE);
          }

          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        headingView = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionHeader = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.VISIBLE);
          }

          if (descriptionView != null) {
            descriptionView.setText(this.trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the restored offset can take
              // effect.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Radio97924.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.GONE);
          }

          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogNum == 3) {
      final AudioItem trackItem = this.pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          // Live streams query Shoutcast info only when the URI differs from lastBadUrl. For
          // that URI, empty info is shown at once.
          if (this.isNewUrl(trackItem.uri)) {
            this.pendingTrackItem = trackItem;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackLoadCallback(this, trackItem));
            this.metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[]{trackItem.uri});
            return;
          }
          this.showTrackInfo(trackItem, TrackInfo2.empty());
          return;
        }
        this.pendingTrackItem = trackItem;
        TrackInfoCallback callback = new Radio97924TrackInfoCallback(this, trackItem);
        // Asset paths are folder/file, or just the file name when the playlist folder is null or
        // empty.
        if (trackItem.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);
          this.metadataTask = assetTask;
          try {
            String fileName = trackItem.uri;
            String audioFolder = this.playlist != null ? this.playlist.folder : null;
            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.metadataTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public void run() {
                  if (!(Radio97924.this.isFinishing() ||
                          Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Radio97924.this.isDestroyed())) {
                    Radio97924.this.removeDialog(2);
                    Radio97924.this.showTrackInfo(trackItem, TrackInfo2.empty());
                  }
                }
              });
            }
            return;
          }
        }
        // Non-asset, non-live items read their metadata from the stream URI.
        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
        this.metadataTask = streamTask;
        streamTask.execute(new String[]{trackItem.uri});
        return;
      }
      // With no pending item, as when a restored progress dialog lost its item, the error task is
      // posted instead.
      if (this.handler != null) {
        this.handler.post(new TrackInfoErrorTask(this));
      }
    }
  }

  /**
   * Code 50 is the write-settings screen. If the grant is now present, the flow continues to the
   * storage permission step with the stored request; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
          this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
        }
      } else {
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play resumes the playlist's current index, or 0 without a playlist. Prev and next go through
   * the service when this playlist is active and otherwise only move the local selection and
   * redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
          this.startService(playIntent);
          analyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      } else {
        Intent nextIntent;
        if (viewId == R.id.pause) {
          if (this.audioService != null) {
            nextIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(nextIntent);
          }
        } else if (viewId == R.id.stop) {
          if (this.audioService != null) {
            nextIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(nextIntent);
          }
        } else if (viewId == R.id.prev) {
          if (this.isPlaylistActive()) {
            nextIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            this.startService(nextIntent);
          } else if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (viewId == R.id.next) {
          if (this.isPlaylistActive()) {
            nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            this.startService(nextIntent);
          } else if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (viewId == R.id.indicator_shuffle) {
          if ((this.playlist != null ? this.playlist.shuffleMode : this.currentPlaylistMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          } else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }
        } else if (viewId == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
      }
    }

  }

  /**
   * The item id carries the track index, and -1 goes to the superclass. Group 6 opens track info
   * with the progress dialog. Groups 1 to 3 go to the storage permission step when settings can be
   * written, and otherwise to the write-settings screen first. Group 4 shares and groups 11 to 19
   * are cache and playback actions.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent serviceIntent;
        Intent intent = null;
        switch (groupId) {
          case 1:
            if (this.showRingtoneOption) {
              if (this.canWriteSettings()) {
                this.requestRingtonePermission(1, itemId);
              } else {
                this.requestWriteSettingsPermission(1, itemId);
              }
            }
            break;
          case 2:
            if (this.showNotificationOption) {
              if (this.canWriteSettings()) {
                this.requestRingtonePermission(2, itemId);
              } else {
                this.requestWriteSettingsPermission(2, itemId);
              }
            }
            break;
          case 3:
            if (this.showAlarmOption) {
              if (this.canWriteSettings()) {
                this.requestRingtonePermission(3, itemId);
              } else {
                this.requestWriteSettingsPermission(3, itemId);
              }
            }
            break;
          case 4:
            if (this.showShareOption) {
              int errorResId;
              if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                  String nowPlaying = this.describeNowPlaying(trackItem);
                  if (nowPlaying.length() == 0) {
                    // A track with nothing to describe falls back to "listening to" plus the
                    // station name.
                    nowPlaying = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                  }

                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                } else {
                  errorResId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
              } else {
                errorResId = R.string.error_no_playlist;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
              }

              if (intent != null) {
                this.startActivity(intent);
              }
            }
            break;
          default:
            switch (groupId) {
              // Builds the play intent to run once the download finishes and wraps it in a
              // PendingIntent. Fresh IdGenerator request codes keep it from matching earlier
              // pending intents. A load intent for the saved playlist rides along for the service
              // to use. The download starts directly on a bound cache service, or else through a
              // DOWNLOAD intent.
              case 11:
                if (this.playlist != null) {
                  AudioItem trackItem = this.playlist.getItem(itemId);
                  if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = trackItem.title;
                    intent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                      intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", playlist.id);
                    }

                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97924_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                      intent.putExtra("com.ixlevan.usaflorida.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Radio97924_PlaylistManager.createLoadIntent(this, "Radio97924_playlist.json");
                    PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", loadPending);
                    PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
                    if (autoPlay != null) {
                      if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(trackItem.uri, false, true, autoPlay);
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                      } else {
                        serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                        serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", autoPlay);
                        this.startService(serviceIntent);
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                      }
                    } else {
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                  }
                }
                break;
              // Downloads without auto-play, directly or through the service intent when the cache
              // is not bound.
              case 12:
                if (this.playlist != null) {
                  AudioItem trackItem = this.playlist.getItem(itemId);
                  if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                    if (this.audioCacheService == null) {
                      serviceIntent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                      serviceIntent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                      serviceIntent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                      this.startService(serviceIntent);
                    } else {
                      this.audioCacheService.download(trackItem.uri);
                    }
                  }
                }
                break;
              case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem trackItem = this.playlist.getItem(itemId);
                  if (trackItem != null) {
                    this.audioCacheService.cancelDownload(trackItem.uri);
                  }
                }
                break;
              case 14:
              case 15:
                this.playTrack(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
              case 16:
                if (this.audioService != null) {
                  // Pause and stop act only when the service holds this playlist and the index is
                  // the current one.
                  if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                  }
                }
                break;
              case 17:
                if (this.audioService != null) {
                  if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                  }
                }
                break;
              // For the current track of the active playlist, the player is reset before the cache
              // entry's value is set to 0. Other tracks only get the cache entry set, and the list
              // redraws only when something was done.
              case 18:
                if (this.audioService != null && this.playlist != null) {
                  boolean reset;
                  if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.audioService.reset();
                    if (this.audioCacheService != null) {
                      this.audioCacheService.setEntryInt(this.playlist.getUri(itemId), 0);
                    }

                    reset = true;
                  } else if (this.audioCacheService != null) {
                    this.audioCacheService.setEntryInt(this.playlist.getUri(itemId), 0);
                    reset = true;
                  } else {
                    reset = false;
                  }

                  if (reset) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  }
                }
                break;
              // Deletes the cached entry, through the service intent when the cache is not bound.
              case 19:
                if (this.playlist != null) {
                  AudioItem trackItem = this.playlist.getItem(itemId);
                  if (trackItem != null) {
                    if (this.audioCacheService == null) {
                      intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", trackItem.uri);
                      this.startService(intent);
                    } else {
                      this.audioCacheService.deleteEntry(trackItem.uri);
                    }
                  }
                }
                break;
              default:
                return super.onContextItemSelected(item);
            }
        }
      } else if (this.playlist != null) {
        AudioItem trackItem = this.playlist.getItem(itemId);
        if (trackItem != null) {
          this.pendingTrackItem = trackItem;
          this.showDialog(3);
        }
      }

      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  /**
   * The metadata task is cancelled so its callback cannot show dialogs on a destroyed activity.
   */
  @Override
  public void onDestroy() {
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Items left unhandled fall through to the superclass. Share prefers the service's now-playing
   * text, unless that text is no_track, and appends the URI of a remote current item. It then
   * tries the playlist's current item and finally the station name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        this.saveListPosition();
        this.expandPlaylist();
        analyticsEventName();
        this.getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          this.setRepeatMode(repeatMode, null);
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          this.setRepeatMode(repeatMode, null);
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          this.setRepeatMode(repeatMode, null);
          break;
        }
        handled = false;
        break;
      case R.id.share:
        AudioItem currentItem;
        String stationName;
        String nowPlaying = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          stationName = this.audioService.getNowPlayingText();
          if (stationName != null && stationName.length() > 0 && !stationName.equals(this.getString(R.string.no_track))) {
            nowPlaying = this.getString(R.string.listening_to, stationName);
          }

          currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }

            nowPlaying = nowPlaying + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          currentItem = this.playlist.getCurrentItem();
          nowPlaying = this.describeNowPlaying(currentItem);
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
        this.startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        this.setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        this.setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        break;
      default:
        handled = false;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The list position is saved on every pause so the next start scrolls back to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.saveListPosition();
    this.retainingConfig = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from requestRingtonePermission. A grant sets the stored track with the
   * matching type, and the pending pair is cleared on every path, even for unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On return, an expandable playlist follows the manager's last status: EXPANDED expands again
   * and SAVED reloads with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio97924_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.refreshPlaylist(24 * 60 * 60 * 1000l);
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
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys mirror those read in onCreate. The dialog scroll is captured only while the info
   * dialog is showing; otherwise no offset is stored and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    View scrollView;
    if (this.showingTrackInfo && this.trackInfoView != null) {
      scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player with a START intent, records the cache binding from bindService's return
   * value, and registers each receiver only if it is not already registered. Ending with
   * syncPlayerUi refreshes the UI when the service was already bound.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);

    Intent intent;
    if (!(this.serviceBound || this.serviceBinding)) {
      this.serviceBinding = true;
      intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
      this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.audioCacheBound) {
      this.audioCacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
      serviceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
      }

    }

    if (this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }

    }

    if (this.playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.ixlevan.usaflorida.Radio97924.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
      }

    }

    this.syncPlayerUi();

  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * reconciliation, unbinds both services and unregisters the receivers. Cached view fields are
   * dropped so they are looked up again after restart.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Radio97924_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if (this.refreshTask != null) {
      this.refreshTask.cancel(true);
      this.refreshTask = null;
    }

    if (this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.audioCacheBound) {
      this.unbindService(this.cacheConnection);
      this.audioCacheBound = false;
    }

    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    if (this.timeCurrentView != null) {
      this.timeCurrentView.removeCallbacks(this.progressUpdater);
    }
    this.timedToggle.stop();
    this.seekBar = null;

    this.hideRefreshAction();
  }

  /**
   * A background of -1 means no swatch color; the controls keep their background and only the text
   * color is applied.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColors(textColor);
  }

  /**
   * On connect, a service already holding the same list is adopted, so both sides share one
   * playlist object. A service with no or an empty playlist receives ours instead. Auto-play then
   * runs as described below.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      hasTimeDisplay();
      syncPlayerUi();
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimedToggle();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isCacheEnabled());
            isCacheEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCacheEnabled());
        }

        isCacheEnabled();
        // An explicit AutoPlayTrack index from the launching intent wins over the generic
        // auto-play of track 0. Both flags are cleared so a later refreshAdapter or reconnect does
        // not start playback again. Playback starts only when the service is stopped, or paused on
        // another playlist.
        boolean startPlayback = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
        if (autoPlayTrackIndex >= 0) {
          if (startPlayback) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (startPlayback) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    // Clearing the reference makes the rest of the screen treat the player as unavailable until it
    // binds again.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Points the cache at its data files, starts loading in the background and gives the service to
   * the adapter for row badges.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadInBackground("Radio97924_cache.dat");
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(audioCacheService);
      }
      isCacheEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheService = null;
      cacheLoadState = null;
      isCacheEnabled();
    }
  };

  /**
   * Sets the defaults the rest of the code relies on: -1 for pending permission, track index,
   * auto-play index, rotation and station. The handler is created here, on the creating thread.
   */
  public Radio97924() {
    this.audioService = null;
    this.audioCacheService = null;
    this.serviceBound = this.serviceBinding = this.audioCacheBound = false;
    localBroadcastManager = null;
    this.showRingtoneOption = false;
    this.showNotificationOption = false;
    this.showAlarmOption = false;
    this.showShareOption = true;
    this.cacheLoadState = null;
    this.pendingPermissionRequest = -1;
    this.pendingTrackIndex = -1;
    this.toast = null;
    this.themeColor = -536870913;
    this.buttonTint = -536870913;
    this.showShareAction = true;
    this.timeVisible = false;
    this.handler = new Handler();
    this.autoPlayTrackIndex = -1;
    this.lastRotation = -1;
    this.stationId = -1;
  }

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer timedToggle = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Alternates between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the layout space, so the
      // controls do not shift while blinking.
      if (timeCurrentView != null) {
        int vis;
        if (timeVisible) {
          vis = 0;
        } else {
          vis = 4;
        }
        timeCurrentView.setVisibility(vis);
        timeVisible = !timeVisible;
      }
    }
  });


  /**
   * Shows the service position once, then reposts itself a second later only while playing, so the
   * chain ends when playback stops. Without a seek bar it posts on the time view instead.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeCurrentText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setTimeCurrentText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          hasTimeDisplay();
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setTimeCurrentText(TimeFormatter.format(currentPosition));
          } else {
            setTimeCurrentText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }

    }
  };
}

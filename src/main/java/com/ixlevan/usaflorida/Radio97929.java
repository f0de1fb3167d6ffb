/*
 * Runs a radio playlist screen. It shows the tracks in a RecyclerView and binds to AudioService
 * for playback and to AudioCacheService for cached downloads. Three local broadcast receivers,
 * registered in onStart and removed in onStop, keep the controls, status line and rows in step.
 * The playlist is either built at once from resource arrays or requested from
 * Radio97929_PlaylistManager, whose LOAD and EXPAND replies come back as broadcasts; each new list
 * goes to the service and then to the adapter. Taps, options items and row context-menu picks
 * become service intents, share intents, ringtone requests behind permission checks, or track-info
 * dialogs fed by background lookups. Dialog fields, status text and refresh flags survive
 * recreation through the saved-state bundle, while list position and play modes are kept in
 * SharedPreferences.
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
 * Implements the row-click, row-context-menu and view-click callbacks, so the adapter and the
 * control buttons all report back to this activity.
 */
public class Radio97929 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    public Radio97929()
    {
        super();

    } // end of default constructor

    /**
     * The field is static, so one checker is shared by every instance of this activity and is not
     * rebuilt on rotation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names are read from a string array resource rather than listed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");

    } // end of isParentReachable() method

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio97929_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with its own icon; with it off,
        // the item is removed from the inflated menu so it never appears.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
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

        // refreshItem is kept only when the list can be refreshed. showRefreshAction may run
        // before the menu exists, in which case it only sets refreshPending; the spinner is then
        // started here once the item has been found.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        }
        else
        {
            // With refreshItem null, later showRefreshAction and hideRefreshAction calls fall back
            // to the refreshPending flag and never touch the removed item.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    } // end of onCreateOptionsMenu() method

    /**
     * Runs each time a managed dialog is shown, not only when it is first built, so both dialogs
     * read the current field values here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream status, description) has a heading, a
        // divider line and a text view. All three are shown when the value is non-empty and hidden
        // otherwise, so an empty field leaves no blank heading behind.
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title text instead of an empty
                // line.
                if (titleTextView != null)
                    titleTextView
                            .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // done at once there would be no content height to scroll through.
                            // trackInfoScrollY is restored from the bundle, so a rotated dialog
                            // returns to its old offset, and showTrackInfo resets it to 0 for new
                            // info.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                // Returning here skips the lookup branch below, which only applies to the progress
                // dialog.
                return;
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG_ID)
        {
            // The progress dialog starts the lookup for trackInfoItem. The running task is kept in
            // infoTask so the dialog's cancel listener and onDestroy can stop it. Live streams
            // query the stream's status through StreamInfoTask, asset tracks read tags from an
            // asset file descriptor, and any other file goes through StreamMetadataTask with its
            // uri.
            if (trackInfoItem != null)
            {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream())
                {
                    // stream: ask its status page unless this url failed before
                    if (isNewUrl(item.uri))
                    {
                        trackInfoItem = item;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio97929StreamInfoListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else
                    {
                        // TrackInfo2.empty() makes showTrackInfo show only the title and
                        // description, with no stream status lines, and no network request is made
                        // for this url.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // file metadata

                    trackInfoItem = item;

                    // One callback serves both the asset and the remote lookup, so both report
                    // through the same completion path.
                    TrackInfoCallback completer = new Radio97929TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(completer);
                        infoTask = assetTask;
                        try
                        {
                            String assetFilename = item.uri;
                            String assetFolder = (playlist != null ? playlist.folder : null);
                            // The asset path joins the playlist folder and the file name: for
                            // example folder "music" and file "a.mp3" give "music/a.mp3". A null
                            // or empty folder, or no playlist, leaves the bare file name.
                            String assetPath = ((assetFolder == null || "".equals(assetFolder)) ? assetFilename : assetFolder + "/" + assetFilename);

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        }
                        catch (IOException io)
                        {
                            // When the asset cannot be opened, the running-lookup state is cleared
                            // first so a rotation or later request does not resume it. Removing
                            // the progress dialog and showing a toast naming the track are posted
                            // to the handler, so they run after onPrepareDialog has returned.
                            io.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                                showToast(getString(R.string.failed_to_get_track_info, item.title));
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask metadataTask = new StreamMetadataTask(completer);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item there is nothing to look up; the error is handled by a runnable
                // posted to the handler, which runs after onPrepareDialog returns.
                if (handler != null)
                {
                    handler.post(new Radio97929ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * This builds "title (artist, album, year)" with only the non-empty parts and appends a space
     * and the uri for a remote item. For example, title "Song", artist "Band" and year "1999" give
     * "Song (Band, 1999)". A non-empty result is wrapped in the listening_to text.
     */
    private String describeNowPlaying(AudioItem currentItem)
    {
        String desc = "";

        if (currentItem != null)
        {
            if ((currentItem.title != null && currentItem.title.length() > 0))
            {
                desc = currentItem.title;

                final String artist = currentItem.artist;
                final String album = currentItem.album;
                final String year = currentItem.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    desc += " (";
                    if (hasArtist)
                    {
                        desc += artist;
                        if (hasAlbum)
                            desc += (", " + album);
                        if (hasYear)
                            desc += (", " + year);
                    }
                    else if (hasAlbum)
                    {
                        desc += album;
                        if (hasYear)
                            desc += (", " + year);
                    }
                    else if (hasYear)
                    {
                        desc += year;
                    }
                    desc += ")";
                }

                // Only remote items get their uri appended, so a local asset is described by its
                // tags alone.
                if (currentItem.isRemote())
                {
                    if (desc.length() > 0)
                        desc += " ";

                    desc += currentItem.uri;
                }
            }
            else if (currentItem.uri != null && currentItem.uri.length() > 0)
            {
                // An item with no title is described by its uri alone, so an untitled stream still
                // gets a description.
                desc = currentItem.uri;
            }
        }

        // An empty description stays empty rather than being wrapped, so callers can test length()
        // == 0 and fall back to the station name.
        String text = (desc.length() > 0 ? getString(R.string.listening_to, desc) : desc);

        return text;

    } // end of describeNowPlaying() method

    // *** BROADCAST RECEIVERS ***

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service's state, position, now-playing text and error broadcasts. It
         * is registered in onStart and removed in onStop, so it only runs while the activity is
         * started.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlaylistPlaying is also false while audioService is still null, so broadcasts that
            // arrive before the binding connects are dropped too; onServiceConnected then
            // refreshes the controls itself.
            if (!isPlaylistPlaying())
            {
                // ignore updates for other playlists

                return;
            }

            if ("com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ixlevan.usaflorida.extra.STATE");
                intent.getIntExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException for a missing extra, so every STATE_CHANGED sender must
                // put a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Playing, Stopped and Preparing all stop the blinker and force the time view
                    // visible, since the blinker may have left it hidden in the middle of a blink.
                    case Playing:
                    {
                        updateNowPlaying();

                        updatePlaybackButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused starts the blinker, which toggles the elapsed time between visible
                    // and invisible until another state stops it.
                    case Paused:
                    {
                        updatePlaybackButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again here because onStop sets the field to
                        // null.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlaybackButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The status line is cleared on stop unless it already shows the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    // While preparing, the service's now-playing text is shown and the buttons
                    // switch to pause at once, before playback has begun.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlaybackButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    }
                }

                // Every state change restarts a CacheSyncTask so the cache rows follow the
                // player's state. A running task is cancelled first so two never work at once, and
                // activity must be set before execute because doInBackground reads it straight
                // away.
                if (cacheService != null)
                {
                    if (cacheTask != null)
                    {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Radio97929.this;
                    cacheTask.execute();
                }

                // The whole list is redrawn so every row reflects the new player and cache state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and is formatted the same way with or without a
                // seek bar; only the seek bar update is skipped when it is missing.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usaflorida.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String listenToText = intent.getStringExtra("com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and the status line holds something other than no_track, matching the
                // Stopped case above, which clears the title.
                if (listenToText == null || listenToText.length() == 0)
                    listenToText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                         && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    listenToText = "";

                setTrackTitle(listenToText);
            }
            else if ("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.usaflorida.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current status line unchanged.
                String message = intent.getStringExtra("com.ixlevan.usaflorida.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }

        } // end of onReceive() method

    } // end of AudioServiceReceiver class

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

        } // end of onReceive() method

    } // end of SetRingtoneReceiver class

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. A loaded or expanded list replaces playlist,
         * takes repeat OFF and the current shuffle order, and is handed to the service and to the
         * adapter.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is worked out before playlist is replaced, since isSameAs() must compare
                // against the list shown until now. A service with no list yet also counts as
                // running this one.
                boolean playerRunning = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();

                Playlist newList = Radio97929_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist runs before setupPlaylistAdapter so the service
                    // already holds the new list, with its current track index carried over, when
                    // the adapter's auto-play check reads audioService.getPlaylist().
                    updateServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    // Only this branch saves right away; the EXPAND request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // Only a service that was on the old list, or had no list, is pointed at the
                    // new object; a service playing another screen's list keeps it.
                    if (playerRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused player gets the blinker back, since replacing the list does not
                    // otherwise restart it.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, it is rebuilt from the resources;
                // expandPlaylist also starts the refresh spinner, which the EXPANDED and
                // ERROR_EXPANDING branches stop.
                expandPlaylist();
            }
            else if ("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playerRunning = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackOrder();

                Playlist newList = Radio97929_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (playerRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when getCurrentPlaylist returns null and nothing was
                // replaced.
                hideRefreshAction();
            }
            else if ("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name not in PlaylistStatus. Only ERROR_EXPANDING
                    // is acted on; every other status is ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }

        } // end of onReceive() method

    } // end of PlaylistManagerReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        } // end of onReceive() method

    } // end of AudioCacheServiceReceiver class

    // *** CONTEXT MENU ***

    @Override
    public final void onItemClick(int position)
    {
        // A negative position is ignored; playTrack would otherwise pass it on to setCurrentIndex.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id and a MENU_GROUP value as its group,
        // which is how onContextItemSelected recovers both. Only track info, ringtone,
        // notification, alarm and share entries are added here, and the three sound entries only
        // when their allow flags are set.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only where isPhoneDevice is true, which includes devices where
            // no TelephonyManager could be obtained.
            if (allowRingtone && isPhoneDevice())
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (allowNotification)
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (allowAlarm)
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu, so the same id can
        // appear in several groups.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {
            // Each sound entry goes straight to the storage permission step when system settings
            // are writable, and otherwise first asks for write-settings access; onActivityResult
            // resumes from pendingType and pendingIndex. The value passed is RINGTONE_TYPE,
            // NOTIFICATION_TYPE or ALARM_TYPE, not a RingtoneManager type.
            case MENU_GROUP_SET_RINGTONE:
            {
                if (allowRingtone)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(RINGTONE_TYPE, position);
                    else
                        requestWriteSettingsPermission(RINGTONE_TYPE, position);
                }

                break;
            }
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
            {
                if (allowNotification)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(NOTIFICATION_TYPE, position);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_TYPE, position);
                }

                break;
            }
            case MENU_GROUP_SET_ALARM_SOUND:
            {
                if (allowAlarm)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(ALARM_TYPE, position);
                    else
                        requestWriteSettingsPermission(ALARM_TYPE, position);
                }

                break;
            }
            // Play and resume share one path: playTrack sets the row as current and starts it
            // through the service.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
            {
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case MENU_GROUP_PAUSE:
            {
                // The request is ignored but reported as handled unless the service is playing
                // this playlist and the position is the current one.
                if (audioService == null || playlist == null
                        || (!playlist.isSameAs(audioService.getPlaylist()))
                        || (!playlist.isCurrentIndex(position)))
                    return true;

                // The same player type, 3, and auto-play off are set on every path that commands
                // the service from this screen, before the intent is sent.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }
            case MENU_GROUP_STOP:
            {
                if (audioService == null || playlist == null
                        || (!playlist.isSameAs(audioService.getPlaylist()))
                        || (!playlist.isCurrentIndex(position)))
                    return true;

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }
            case MENU_GROUP_DELETE_FROM_CACHE:
            {
                // The cache entry is reset to 0 through setEntryInt. When the row is the service's
                // current track, the service is reset first so the file is no longer in use;
                // either path then redraws the list.
                if (audioService != null && playlist != null)
                {
                    boolean invalidate = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // make sure nothing is playing the file

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.reset();

                        if (cacheService != null)
                            cacheService.setEntryInt(playlist.getUri(position), 0);

                        invalidate = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setEntryInt(playlist.getUri(position), 0);

                        invalidate = true;
                    }

                    if (invalidate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case MENU_GROUP_DELETE_FROM_DEVICE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Without a bound cache service the request goes to AudioCacheService as a
                        // started-service intent; with one it is called directly. The download
                        // entries below use the same split.
                        if (cacheService == null)
                        {
                            final Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteEntry(audioItem.uri);
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_DOWNLOAD_TO_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items are downloaded; live streams and local files are
                    // skipped without a message.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            final Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            // download track

                            cacheService.download(audioItem.uri);
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                break;
            }
            case MENU_GROUP_DOWNLOAD_TO_CACHE_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Two pending intents are built: one that loads the saved playlist file,
                        // and one that plays this position after the download, carrying the load
                        // intent as an extra. Fresh request codes from IdGenerator matter because,
                        // with flags 0, getService returns an earlier matching PendingIntent with
                        // its old extras.
                        int requestCode = IdGenerator.next();

                        Playlist currentList = playlist;
                        String audioTitle = audioItem.title;

                        // started once the download has finished

                        final Intent autoPlayIntent = new Intent("com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                        if (currentList != null)
                            autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_ID", currentList.id);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97929_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                            autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.TITLE", audioTitle);

                        final Intent playlistLoadIntent = Radio97929_PlaylistManager.createLoadIntent(this, "Radio97929_playlist.json");
                        final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        autoPlayIntent.putExtra("com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null)
                        {
                            if (cacheService == null)
                            {
                                final Intent intent = new Intent("com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usaflorida.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            else
                            {
                                // download track

                                cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                break;
            }
            case MENU_GROUP_SHARE:
            {
                if (allowShare)
                {
                    String message = "";

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // A row that describes to an empty string falls back to the station's
                            // name, so the shared text is never blank.
                            message = describeNowPlaying(audioItem);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            message = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        message = null;
                    }

                    if (message != null)
                    {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(sendIntent);
                    }
                }

                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, including pause and stop requests that were ignored
        // because the row was not the one playing.
        return true;
    }

    // *** BUTTON CLICK LISTENER ***

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service first, then asks it to play the current
                // index, or index 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
                    startService(intent);


                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While this list is the service's, prev and next go to the service; otherwise
                // only the highlighted position moves and the list is redrawn, and with no list a
                // toast is shown.
                if (isPlaylistPlaying())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // update the current position without playing

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio97929.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // update the current position without playing

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio97929.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                if ((playlist != null ? playlist.shuffleMode : currentPlaybackOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

                switch (mode)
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
            }
        }

    } // end of onClick() method

    // *** SERVICE CONNECTION CALLBACKS ***

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object is taken from the ServiceBinder's serviceRef; every use below
            // checks audioService for null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed as soon as the service is known, because state broadcasts
            // sent before the binding were dropped by AudioServiceReceiver.
            updateNowPlaying();

            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }


            // get and/or handle playlist requests

            if (playlist != null && audioService != null)
            {
                // A missing or empty service list is replaced with this one without playing. A
                // list that isSameAs this one replaces the activity's own object, so the activity,
                // adapter and service share one current index and mode.
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(loadedPlaylist))
                {
                    // service holds the same station as the current playlist,
                    // use the same object

                    playlist = loadedPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(loadedPlaylist);
                }

                // The launching intent's track wins over a plain autostart. Either starts only when
                // the service is stopped, or paused on another playlist. Both flags are cleared
                // so the next connection after onStop does not play again.
                boolean startPlayback = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(loadedPlaylist);
                if (autoPlayTrack >= 0)
                {
                    // play the track requested by the launching intent

                    if (startPlayback)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    if (startPlayback)
                        playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // This runs only when the service's process goes away, not on unbindService, which is
            // why onStop clears serviceBound itself.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache is pointed at its working file and this screen's saved cache is loaded in
            // the background. The adapter is given the service here too, since
            // setupPlaylistAdapter may have built it while cacheService was still null.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadInBackground("Radio97929_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(cacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;

            cacheLoadState = null;
        }
    };

    // *** DIALOG CALLBACKS ***

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children. Closing by OK or by cancel clears
            // showingTrackInfo, so a later save no longer records the dialog as open.
            case TRACK_INFO_DIALOG_ID:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case GET_TRACK_INFO_DIALOG_ID:
            {
                // Cancelling the progress dialog cancels the running lookup and forgets its item,
                // so no result is shown later and a rotation does not restart it. removeDialog
                // drops the cached dialog so the next showDialog builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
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

    // *** PERMISSIONS HANDLER ***

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the RINGTONE_TYPE, NOTIFICATION_TYPE and ALARM_TYPE values that
        // setRingtoneWithPermission passes as codes. An empty grantResults array, as on an
        // interrupted request, counts as a denial.
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending choice is cleared after every result, granted or not, so a stale track is
        // never reused.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void setRingtoneWithPermission(int type, int index)
    {
        // The choice is stored before anything asynchronous, because the rationale dialog and the
        // permission callback read it later.
        pendingType = type;
        pendingIndex = index;

        String neededPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int state = ContextCompat.checkSelfPermission(this, neededPermission);
        if (state != PackageManager.PERMISSION_GRANTED)
        {
            // When no rationale is needed the request goes out at once; otherwise the user first
            // sees a confirm dialog, and OK sends the request with pendingType as its code.
            boolean requested = ActivityCompat.shouldShowRequestPermissionRationale(this, neededPermission);
            if (!requested)
            {
                // the ringtone type doubles as the request code
                ActivityCompat.requestPermissions(this, new String[]{neededPermission}, type);
            }
            else
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio97929.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
        }
        else
        {
            // permission has already been granted

            switch (type)
            {
                // The local types are mapped here to RingtoneManager types, which startSetRingtone
                // and ringtoneTypeName expect.
                case RINGTONE_TYPE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; 50 keeps it
     * apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Asks with a confirm dialog before sending the user to the system write-settings screen for
     * this package; declining or cancelling clears the pending choice.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usaflorida"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            // The result code is not read; canWriteSettings is checked again instead. When writing
            // is now allowed, the saved choice moves on to the storage permission step.
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                    setRingtoneWithPermission(pendingType, pendingIndex);
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the WRITE_SETTINGS permission is granted at install, so no runtime check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean isPhoneDevice()
    {
        // Starts as true, so a device where no TelephonyManager can be obtained counts as a phone;
        // otherwise PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, means not a phone.
        boolean isPhone = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) is treated as
        // unmounted.
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);

        return isMounted;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so setupPlaylistAdapter can
                // scroll the rebuilt list back to it.
                saveListState();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share:
            {
                String message = "";

                // Sharing prefers what the service is playing: its now-playing text, unless it is
                // no_track, plus the uri of a remote item. With no track it describes this list's
                // current item, and with nothing at all it names the station.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, currentTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.shuffle_mode_off:
            {
                // The shuffle entries leave handled false, so super.onOptionsItemSelected is still
                // called for them after the order is changed.
                handled = false;

                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }
            case R.id.shuffle_mode_on:
            {
                handled = false;

                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
        }

        // An item that was not handled, or was left false, is passed on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // broadcastManager must be set here, because onStart registers all three receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio97929_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID leaves the inflated layout's own id
        // in place rather than giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is cached once; updatePlaybackButtons looks a button up again only when its
        // field is null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // audio_main must contain R.id.recycler: playTrack, the receivers and the menu handlers
        // call getAdapter on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // stationId starts at -1, so a fresh instance takes the default station, which the share
        // fallback text names.
        if (stationId == -1)
            stationId = StationNames.getDefaultId(this);

        boolean openedFromNotification = false;
        boolean trackInfoPending = false;

        // Restores what onSaveInstanceState wrote. A saved trackInfoItem means a lookup was still
        // running, so onPrepareDialog can start it again when the managed dialog is restored;
        // that, or an open info dialog, marks trackInfoPending.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE_KEY);
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);

            // metadata and stream info task state
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GET_TRACK_INFO_KEY);

            if (trackInfoItem != null)
                trackInfoPending = true;

            // track info dialog state

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_STATE_KEY);
            needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_STATE_KEY);
        }

        // Auto-play holds only for a fresh launch that did not come from a notification. For
        // example, a rotation (savedInstanceState set) or a fromNotification launch leaves
        // autoPlayOnLoad false and autoPlayTrack -1, so nothing starts by itself.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = (savedInstanceState == null && !openedFromNotification);
        if (!autoPlayOnLoad)
            autoPlayTrack = -1;

        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // one is built at once from the resource arrays. While it is loading or expanding, no new
        // request is sent and the result arrives through PlaylistManagerReceiver.
        if (!Radio97929_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97929_track_types, R.array.Radio97929_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;

                // load playlist now

                long maxAge = (showingTrackInfo || trackInfoPending ? 0 : DAY_AGE_MILLISECS);
                // The maximum age is 0 while track info is showing or pending, and one day
                // (86,400,000 ms) otherwise; it is passed to the manager as MAX_AGE_MILLISECS.
                loadPlaylist(maxAge);
            }
            else
            {
                // create a playlist from embedded resources

                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio97929/radio_playlist_15";
                Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Radio97929_track_files, R.array.Radio97929_track_titles, R.array.Radio97929_track_descriptions, R.array.Radio97929_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();


                // Only the fixed list reaches the adapter here; a loaded list reaches it from
                // PlaylistManagerReceiver.
                setupPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start during a load, the expandable flag and refresh need are worked out
            // again; after recreation they came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97929_track_types, R.array.Radio97929_track_files);
                needsRefresh = playlistExpandable;
            }

            // The spinner is started when an expansion is already running; with no menu yet, this
            // only sets refreshPending.
            if (Radio97929_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarTheme to read the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Builds the adapter on first use or gives the existing one the new list, scrolls to the saved
     * position, then may start playback. It can run before the service binds; the auto-play flags
     * then stay set and onServiceConnected acts on them.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        boolean autoPlay = false;

        // setup the adapter

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter.ItemClickListener listener = this;
            PlaylistAdapter.ContextMenuListener contextListener = this;
            PlaylistAdapter adapter = new PlaylistAdapter(Radio97929.this, listener, contextListener, playlist, R.layout.audio_list_row_radio97929);
            adapter.setCacheService(cacheService);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // scroll to the saved list position

        restoreListPosition();

        // auto-start playing when appropriate

        if (playlist != null && audioService != null)
        {
            Playlist loadedPlaylist;
            // autoPlayTrack is cleared once tried, whether or not the player state allowed
            // playing, so a launch request fires at most once.
            if (autoPlayTrack >= 0)
            {
                // play the track requested by the launching intent

                loadedPlaylist = audioService.getPlaylist();
                final boolean sameAudio = playlist.isSameAs(loadedPlaylist);
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameAudio)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlay = true;
            }
            else if (autoPlayOnLoad)
            {
                loadedPlaylist = audioService.getPlaylist();
                final boolean sameAudio = playlist.isSameAs(loadedPlaylist);
                // This uses the same precedence as above: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameAudio)
                    playTrack(0);

                autoPlay = true;
            }

            // autoPlayOnLoad is cleared after either branch, so a later list load does not start
            // playback again.
            if (autoPlay)
                autoPlayOnLoad = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Everything that onCreate reads back is written here. trackInfoItem is put only while a
        // lookup is running, so a missing key means no lookup to resume.
        super.onSaveInstanceState(outState);

        // metadata and stream info task state

        if (trackInfoItem != null)
            outState.putParcelable(GET_TRACK_INFO_KEY, trackInfoItem);

        outState.putString(LAST_BAD_URL_KEY, lastBadUrl);

        // track info dialog state

        outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise neither
        // the field nor the key is updated.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // refreshPending is saved so a spinner requested before the menu existed is still started
        // after recreation.
        outState.putBoolean(START_PROGRESS_STATE_KEY, refreshPending);
        outState.putBoolean(NEEDS_REFRESH_KEY, needsRefresh);
        outState.putBoolean(EXPANDABLE_STATE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    } // end of onRestoreInstanceState() method

    /**
     * With -1, the text color comes from the toolbar theme attribute and is left unchanged if the
     * theme has none; any other value is used directly. Since -1 is 0xFFFFFFFF, an opaque white
     * passed in is also treated as read-from-theme. The accent color defaults to the text color
     * and is taken from the theme when one exists. Play, pause and stop get the text color as an
     * SRC_IN filter, which keeps each icon's shape but replaces its color.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                textColor = toolbarColor;
            }
        }
        else
            textColor = toolbarColor;


        accentColor = textColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // -1 leaves the controls background unchanged, so an opaque white primary (0xFFFFFFFF) is
        // skipped too; the text color is applied in every case.
        if (primaryColor != -1)
        {
            controlsBackground = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackground);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first is still connecting. Both flags are
        // reset in onStop.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            // The START intent carries player type 3; BIND_AUTO_CREATE creates the service if it
            // is not running.
            final Intent intent = new Intent("com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop sets the fields to
        // null, so a restart never registers twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usaflorida.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usaflorida.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usaflorida.Radio97929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls from the service, which is still null on a first start until the
        // connection arrives.
        updateNowPlaying();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition can scroll back when
        // the adapter is next set up.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an EXPANDED status starts a new expansion and a SAVED
        // status loads the saved file, passing one day as the maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Radio97929_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // re-load playlist now

                loadPlaylist(DAY_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // The list is saved unless the manager is already saving or expanding.
            if (!Radio97929_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // A running cache sync is cancelled; its loops check isCancelled on each item and stop
        // early.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still waiting to connect, since bindService was already
        // called; both flags are reset so the next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are cleared so the next start looks them up again, and pending progress
        // callbacks are removed so the updater stops posting while the activity is stopped.
        trackTitleView = null;
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        blinker.stop();
        seekBar = null;

        // hideRefreshAction also clears refreshPending, so a spinner request does not carry over
        // to the next start.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled so its result never arrives for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    } // end of onUserLeaveHint() method

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // *** UI UPDATERS ***

    private void updatePlaybackButtons(boolean playing)
    {
        // Pause is shown only when playing is true and this list is the service's; in every other
        // case play is shown, so exactly one of the two buttons is visible.
        boolean playlistPlaying = (playing && isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playlistPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playlistPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateNowPlaying()
    {
        // Acts only when the service holds this list. The title is written only while
        // trackTitleView is null, which playTrack and onStop force, so the next call refreshes it.
        // A position of -1 shows 0:00. While playing, progressUpdater is reposted for one second
        // later, after removing any pending copy so only one runs.
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                if (seekPosition == -1)
                    setCurrentTime("0:00");
                else
                    setCurrentTime(TimeFormatter.format(seekPosition));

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
                setCurrentTime("0:00");
            }

            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    // *** TOASTS ***

    private void showToast(String text)
    {
        // One Toast is reused and its text replaced, so quick successive messages replace each
        // other rather than queueing up.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // *** DIALOGS ***

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons, so callers switch on BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; the cancel listener covers back-press and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // *** NOW PLAYING INFO ***

    private boolean isPlaylistPlaying()
    {
        // True only when a service is bound, this screen has a list and the service's list
        // isSameAs it; this gates most service-driven updates to the controls.
        boolean playlistPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return playlistPlaying;
    }

    private void setTrackTitle(String text)
    {
        // statusText mirrors the line so onSaveInstanceState can restore it and the receivers can
        // compare it with no_track.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // *** PLAYBACK COMMANDS ***

    private void playTrack(int trackIndex)
    {
        // The index is set on the list before the service receives it, so the service sees the
        // chosen track as current.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // When there is no adapter, or it returns no item for the index, nothing is sent to the
        // service and only the index has changed.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlevan.usaflorida.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // trackTitleView is cleared so updateNowPlaying writes the title of the new track.
                trackTitleView = null;

                // If not yet bound, the play intent itself is used to bind, and the connection
                // callback then refreshes the controls; otherwise they are refreshed at once.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    // hands the new playlist to the audio service, keeping the index of the playing track
    private void updateServicePlaylist(Playlist newList)
    {
        // With no list on the service, it simply takes newList. If the service's list is not equal
        // to playlist and not isSameAs newList, it is left alone. If it isSameAs newList, the
        // playing track's index is carried over. In every case that reaches setPlaylist, newList
        // takes the service's playback state.
        if (audioService != null && newList != null)
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                if (!oldList.equals(playlist))
                {
                    if (!oldList.isSameAs(newList))
                        return;

                    // make sure index points to current file

                    int index = oldList.getCurrentIndex();
                    // When the old index is -1 or no longer points at the playing item, the item
                    // is searched for in newList, first by item and then by uri. For example, a
                    // track at index 4 in the old list and 2 in newList makes 2 current; not found
                    // gives -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = newList.indexOf(playingItem);
                            if (index == -1)
                                index = newList.indexOfUri(playingItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }

                // playbackState is copied so saveListState writes the service's state for the new
                // list.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private boolean localFileExists(String path)
    {
        // False without a cache service or for a null or empty path; otherwise the file at the
        // cache's local path for that name must exist.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Views cached on first lookup; onStop sets seekBar and trackTitleView to null so they are
     * found again on the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives, and bindPending covers the gap between
     * bindService and that callback; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoadState cacheLoadState;
    private CacheSyncTask cacheTask;
    private PlayerType playerMode = PlayerType.STREAM;
    private int controlsBackground;

    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, computed in int, which it fits, and then widened to long.
     */
    private final static long DAY_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * Only sharing starts enabled; the ringtone, notification and alarm context entries are not
     * added while their flags are false.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // context menu
    static final private int MENU_GROUP_DOWNLOAD_TO_CACHE_AND_PLAY = 11;
    static final private int MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    static final private int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final private int MENU_GROUP_PLAY = 14;
    static final private int MENU_GROUP_RESUME = 15;
    static final private int MENU_GROUP_PAUSE = 16;
    static final private int MENU_GROUP_STOP = 17;
    static final private int MENU_GROUP_DELETE_FROM_CACHE = 18;
    static final private int MENU_GROUP_DELETE_FROM_DEVICE = 19;

    /**
     * Groups 1 to 4 and 6 are the ones onCreateItemContextMenu adds.
     */
    static final private int MENU_GROUP_SET_RINGTONE = 1;
    static final private int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    static final private int MENU_GROUP_SET_ALARM_SOUND = 3;
    static final private int MENU_GROUP_SHARE = 4;
    static final private int MENU_GROUP_TRACK_INFO = 6;

    /**
     * The local sound types 1 to 3 equal the storage permission request codes, which lets
     * onRequestPermissionsResult turn a code back into a type.
     */
    static final private int RINGTONE_TYPE = 1;
    static final private int NOTIFICATION_TYPE = 2;
    static final private int ALARM_TYPE = 3;
    static final private int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    static final private int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    static final private int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    static final private int TRACK_INFO_DIALOG_ID = 2;
    static final private int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Bundle keys; onSaveInstanceState and onCreate must use the same names for each value to come
     * back.
     */
    static final private String GET_TRACK_INFO_KEY = "GettingTrackInfo";
    static final private String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    static final private String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    static final private String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final private String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    static final private String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static final private String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    static final private String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    static final private String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    static final private String START_PROGRESS_STATE_KEY = "StartProgressWhenActionReady";
    static final private String NEEDS_REFRESH_KEY = "NeedRefreshAction";
    static final private String EXPANDABLE_STATE_KEY = "PlaylistIsExpandable";
    static final private String LAST_BAD_URL_KEY = "LastBad7Html";
    static final private String STATUS_TEXT_KEY = "StatusText";

    /**
     * Intent extra read in onCreate; a missing extra or -1 means no requested track.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    int stationId = -1;

    private final static String identifier = "Radio";

    private static String analyticsEventName()
    {
        // Gives "radio_event" from the identifier "Radio".
        return identifier.toLowerCase() + "_event";
    }

    /**
     * trackInfoItem is non-null only while a lookup is running; showTrackInfo, the asset failure
     * path, the cancel listener and onDestroy clear it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved and restored so the dialog reopens at the same
     * place.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track-info dialog is open; OK and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * The sound request waiting on a permission step; -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * refreshPending remembers a spinner request made while refreshItem was null; needsRefresh
     * decides whether the refresh item is kept in the menu at all.
     */
    private boolean refreshPending;
    private boolean needsRefresh;
    private Playlist playlist;
    private String statusText;
    private boolean playlistExpandable;

    private MenuItem refreshItem;
    /**
     * volatile, because the completers write it and the UI reads it. It is saved under
     * LAST_BAD_URL_KEY.
     */
    volatile String lastBadUrl;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when posted from a task callback.
     */
    private final Handler handler = new Handler();

    private Toast toast = null;

    /**
     * 0xdfffffff is white with an alpha of 0xdf (223 of 255); applyToolbarTheme overwrites it when
     * the theme provides a color.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    // track index requested by the launching intent, or -1
    private int autoPlayTrack = -1;

    // set when the activity is freshly started, not from a notification
    private boolean autoPlayOnLoad;

    /**
     * Walks the playlist on a worker thread and brings each item's cache entry in line with the
     * files on disk and with the player, returning whether any entry changed. onPostExecute
     * redraws the list only for a true result that was not cancelled. It reads activity fields
     * from the worker thread, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio97929 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean ok = (Boolean)result;
            if (!isCancelled() && ok)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }

        } // end of onPostExecute() method

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null)
            {
                // Queued items start downloading only when NetworkState allows downloads at this
                // moment.
                boolean isAutoDownload = NetworkState.isDownloadAllowed();

                AudioCacheService cache = activity.cacheService;
                AudioService service = activity.audioService;
                if (service != null)
                {
                    boolean playlistPlaying = list.isSameAs(service.getPlaylist());
                    // AudioItem.empty() matches no list item, so while another playlist is playing
                    // no entry counts as current.
                    AudioItem currentItem = (playlistPlaying ? service.getCurrentItem() : AudioItem.empty());

                    int len = list.size();
                    // The loop stops as soon as the task is cancelled, leaving later entries as
                    // they were.
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (cache.isLoaded(uri))
                        {
                            CacheItem entry = cache.getCacheItem(uri);
                            if (entry.pinned)
                            {
                                // untag if the local file is gone

                                boolean verified = activity.localFileExists(entry.fileName);
                                // A pinned entry whose local file is missing is unflagged.
                                if (!verified)
                                {
                                    cache.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // DOWNLOADED entries always count as a change. They are flagged
                                // when the local file is found and reset to NONE
                                // otherwise.
                                boolean verified = activity.localFileExists(entry.fileName);
                                if (verified)
                                {
                                    cache.setEntryFlag(uri, true);
                                }
                                else
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = entry.state;
                            if (isAutoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // queued for auto download

                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    cache.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // reset a playing state that no longer applies

                                if (!playlistPlaying || !isCurrentItem)
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // The current item's entry then takes the live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change otherwise, for example
                        // while preparing or stopped.
                        if (playlistPlaying && isCurrentItem)
                        {
                            CacheItem.CacheState currentState = null;

                            if (service.isPlaying())
                                currentState = (service.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            else if (service.isPaused())
                                currentState = CacheItem.CacheState.PAUSED;

                            if (currentState != null)
                            {
                                cache.setStatus(uri, currentState);

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the on-disk checks run; no queued downloads
                    // start and no play states are reset.
                    int len = list.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (cache.isLoaded(uri))
                        {
                            CacheItem entry = cache.getCacheItem(uri);
                            if (entry.pinned)
                            {
                                boolean verified = activity.localFileExists(entry.fileName);
                                if (!verified)
                                {
                                    cache.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean verified = activity.localFileExists(entry.fileName);
                                if (verified)
                                {
                                    cache.setEntryFlag(uri, true);
                                }
                                else
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            return changed;

        } // end of doInBackground() method

    } // end of CacheSyncTask class

    /**
     * Builds a base list with the same path and modes as the fixed list and places it on the
     * manager before sending EXPAND, which names the resource arrays and the file
     * Radio97929_playlist.json and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97929_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio97929/radio_playlist_15";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = currentPlaybackOrder();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio97929_PlaylistManager.setCurrentPlaylist(pe.build());


        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97929_track_files);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97929_track_titles);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97929_track_descriptions);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97929_track_types);

        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97929_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The maximum age goes to the manager unchanged: 0 from onCreate while track info is up,
        // one day otherwise. Its reply is handled by PlaylistManagerReceiver.
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97929.PlaylistManager.action.LOAD", null, this, Radio97929_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97929_playlist.json");
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private Playlist.ShuffleMode currentPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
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

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.ixlevan.usaflorida.Radio97929.PlaylistManager.action.SAVE", null, this, Radio97929_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97929_playlist.json");
        // The list travels to the manager through setCurrentPlaylist, set before the SAVE intent
        // is sent; the intent carries only the file name.
        Radio97929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void showTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // Called by the lookup callbacks with a result. The running-lookup state is cleared at
        // once; closing the progress dialog and opening the info dialog are posted to the UI
        // thread.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            final AudioItem finalItem = item;
            final TrackInfo2 finalInfo = info;
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);

                            String trackName = finalItem.title;
                            String shoutcastInfo = "";

                            // For a stream with status, the song title is added under the track
                            // title after a blank line, and five status lines (online state,
                            // current and unique listeners, peak, maximum, bitrate) are joined by
                            // the line separator.
                            if (finalInfo != null && finalInfo != TrackInfo2.empty())
                            {
                                String newLine = System.getProperty("line.separator");

                                String description = finalInfo.getSongTitle();
                                if (description.length() > 0)
                                    trackName = finalItem.title + newLine + newLine + description;

                                shoutcastInfo = "";
                                shoutcastInfo += (getString(finalInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine);
                                shoutcastInfo += (getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + newLine);
                                shoutcastInfo += (getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + newLine);
                                shoutcastInfo += (getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + newLine);
                                shoutcastInfo += getString(R.string.metadata_bitrate, finalInfo.bitrate);
                            }
                            else
                            {
                                trackName = finalItem.title;
                            }

                            trackInfoTitle = trackName;
                            trackInfoShoutcast = shoutcastInfo;
                            // Artist, album and year are always set empty here, so onPrepareDialog
                            // hides those three sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = finalItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);

                            isNewUrl(finalItem.uri);
                        }
                    });
        }
    }

    private boolean isNewUrl(String url)
    {
        // False for a null url or one equal to lastBadUrl; while lastBadUrl is null, every
        // non-null url counts as new.
        return (url != null && !url.equals(lastBadUrl));

    } // end of isNewUrl() method

    /**
     * Sets the order on this list and on the service's list, which may be the same object, then
     * stores the mode name under PLAYLIST_MODE. A toast appears only for non-empty text, so menu
     * callers pass null.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist loadedPlaylist = null;
        if (audioService != null)
            loadedPlaylist = audioService.getPlaylist();

        if (loadedPlaylist != null)
            loadedPlaylist.shuffleMode = mode;

        SharedPreferences prefs = audioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeStr = mode.name();
                editor.putString(PLAYLIST_MODE_KEY, modeStr);
                editor.commit();
            }
        }


        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Repeat goes to the service through setRepeatMode rather than through its list, and the
        // name is stored under REPEAT_MODE; commit writes synchronously before returning.
        if (audioService != null)
            audioService.setRepeatMode(mode);


        if (playlist != null)
            playlist.repeatMode = mode;


        SharedPreferences prefs = audioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeStr = mode.name();
                editor.putString(REPEAT_MODE_KEY, modeStr);
                editor.commit();
            }
        }


        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private SharedPreferences audioPreferences()
    {
        // A fixed file name, so every instance of this screen reads and writes the same stored
        // modes.
        return getSharedPreferences("com.ixlevan.usaflorida.AudioActivity", Context.MODE_PRIVATE);
    }

    private void startSetRingtone(int trackIndex, int type)
    {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone for the ringtone type; each failure shows a toast and stops. type must be a
        // RingtoneManager type, since ringtoneTypeName throws IllegalArgumentException for any
        // other.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the RingtoneManager type are sent to
                // SetRingtoneService as extras.
                final Intent intent = new Intent(this, SetRingtoneService.class);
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

    private String ringtoneTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resourceId);
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 when no row is fully visible (-1). The
            // playback state name and current index go to the same activity preferences.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int pos = (index != -1 ? index : 0);

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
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

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Position 0 is used when nothing has been saved yet.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private void showRefreshAction()
    {
        // Expanding the action view shows refresh progress; with no menu item yet, refreshPending
        // defers it to onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshPending = false;
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service once a second while it plays: the seek bar, when present, and the
            // elapsed time are updated, and the runnable reposts itself only while still playing,
            // so it stops by itself on pause or stop. A position of -1 shows 0:00.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Each tick flips currentTimeView's visibility using blinkOn, so paused time blinks; the
     * Playing, Preparing and Stopped states and onStop stop it, and the receivers make the view
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });

    private boolean blinkOn = false;

    private int lastRotation = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

}

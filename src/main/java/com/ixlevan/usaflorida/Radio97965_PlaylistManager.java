/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step's
 * PlaylistStatus is kept in a volatile field and also written to SharedPreferences, so the static
 * readStatus helpers can report it without a service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status. The loaded or expanded playlist is held in a
 * static field that later EXPAND and SAVE requests act on. A cancel intent is handled in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97965_PlaylistManager
        extends IntentService {

    /**
     * Preferences file holding the last status under KEY_STATUS; storeStatus writes it and
     * readStatus reads it.
     */
    public final static String PREFS_NAME = "com.ixlevan.usaflorida.Radio97965.PlaylistManager";
    public final static String KEY_STATUS = "STATUS";

    // Actions we can tell this service to perform
    final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts that can be sent
    public final static String B_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String B_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String B_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String B_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String B_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Default expiry when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
     */
    public final static long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours

    /**
     * Called from the static field initializers above; it returns a literal, so it works while the
     * class is still being initialised.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaflorida.Radio97965.PlaylistManager.";
    }

    // Keys for extras we can send with our intents
    public final static String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

    /**
     * Written only through updateStatus; volatile because onDestroy on the main thread reads it
     * while the worker thread may be changing it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a service instance; set by a successful load or expansion
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;


    /**
     * Loader for the current load or save, kept in a field so onStartCommand and onDestroy on the
     * main thread can flag it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by LOAD and EXPAND handling on the
     * worker thread.
     */
    private volatile boolean cancelled;



    public Radio97965_PlaylistManager() {
        super("Radio97965_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the age test, so any readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        Intent intent = new Intent(ACTION_LOAD,
                (android.net.Uri) null,
                context,
                Radio97965_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or fails. When it is cancelled the status is left unchanged.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {

        Playlist result = null;

        // Stored in the field before load starts so a cancel intent arriving mid-load can reach
        // it.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {

            PlaylistStatus errorStatus = null;

            try {
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A cancelled loader matches neither branch, so the status stays LOADING until
                // onHandleIntent records the cancellation.
                if (!playlistFile.isCancelled() &&
                        !playlistFile.hasFailed()) {
                    final long lastModified = playlistFile.timestamp;
                    // With maxAgeMillis 86,400,000, a file written 25 hours ago gives age
                    // 90,000,000 and is STALE; a timestamp one minute ahead gives age -60,000 and
                    // is also STALE.
                    final long age = now - lastModified;


                    // if the expiry time isn't set then forget this part, otherwise
                    // ignore files that are too old or whose timestamp lies in the future (age is < 0)
                    if ((maxAgeMillis <= 0) || !(age < 0 || age > maxAgeMillis)) {
                        // The playlist is marked FRESH and passed to AudioService here, before
                        // onHandleIntent decides whether to broadcast it.
                        result = playlistFile.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // send it to the audio player
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException extends IOException, so this catch must come first or
                // missing files would be reported as ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();

                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Both catch branches record their status through this single update after the try.
            if (errorStatus != null) {
                // if we failed then record the error status
                updateStatus(errorStatus);
            }
        }

        return result;
    }

    /**
     * Reads back the enum name storeStatus writes; if nothing has been stored yet the result is
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Seeds the shared playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(final Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast and no write is attempted.
     */
    private void savePlaylist(final Playlist thePlaylist, final String filename) {

        if ((thePlaylist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Kept in the field like a load; onDestroy leaves it alone while the status is SAVING
            // so a write in progress is not flagged cancelled.
            playlistFile = new Playlist.PlaylistLoader(thePlaylist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);

                // SAVED and its broadcast follow only when save returns without an IOException.
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change passes through here so the field and the stored value agree; the field
     * is set first because broadcastError reads it.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(final String key, final PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Uses the LocalBroadcastManager from onCreate, so only receivers in this process get it.
     */
    private void broadcastSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(B_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Insert extras
        intent.putExtra(EXTRA_FILENAME, filename);

        // this actually broadcasts the intent
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is always included, the filename and playlist id only when non-null; load
     * and save failures pass a filename, expansion failures pass the id.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(B_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Insert extras
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // this actually broadcasts the intent
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so any context can query them
     * without a bound service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus lastStatus = readStatus(context);
        return (lastStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus lastStatus = readStatus(context);
        return ((lastStatus == PlaylistStatus.LOADING) ||
                (lastStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus lastStatus = readStatus(context);
        return ((lastStatus == PlaylistStatus.SAVING) ||
                (lastStatus == PlaylistStatus.EXPANDING));
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending or running loader is flagged
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;


            }
        }

        // The expander is cancelled whatever the status, if it has not finished.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final Playlist playlist;

                // Recorded before the filename is checked so readers see LOADING for the whole
                // request.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio97965_PlaylistManager.MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any cancel flag outranks the result, so a playlist loaded just before
                    // cancelling is reported as CANCELLED_LOADING, though loadPlaylist has already
                    // handed it to AudioService.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(B_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published as the shared playlist before broadcasting, so receivers
                            // calling getCurrentPlaylist get it.
                            Radio97965_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcasts the Intent to notify the rest of the application
                            broadcaster.sendBroadcast(broadcast);
                        }

                    } else {
                        // Reached when loadPlaylist returned null without any cancellation.
                        Intent broadcast = new Intent();

                        broadcast.setAction(B_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        // Broadcasts the Intent to notify the rest of the application
                        broadcaster.sendBroadcast(broadcast);
                    }

                }

                return;

            } else if (ACTION_EXPAND.equals(action)) {

                // Recorded first so isExpanding and the combined checks report it for the whole
                // request.
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                String fileToSaveTo = null;

                if (currentPlaylist != null) {

                    final String playlistID = currentPlaylist.id;

                    // Each id names a string-array resource; the arrays go to the expander in the
                    // order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fileToSaveTo = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a non-empty filename; a null filename still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(fileToSaveTo)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel seen before expansion starts is reported without building anything.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {

                            Resources res = this.getResources();
                            if (res != null) {
                                // A new expander per request, held in the field so a cancel can
                                // reach it while expand runs.
                                expander =
                                        new Playlist.PlaylistExpander(
                                                currentPlaylist.id, currentPlaylist.name
                                        );
                                if (expander != null) {
                                    // carry the playlist's details over to the expander
                                    expander.author = currentPlaylist.author;
                                    expander.source = currentPlaylist.source;
                                    expander.category = currentPlaylist.category;
                                    expander.description = currentPlaylist.description;
                                    expandedPlaylist =
                                            expander.expand(
                                                    res.getStringArray(filesResId),
                                                    res.getStringArray(titlesResId),
                                                    res.getStringArray(descriptionsResId),
                                                    res.getStringArray(trackTypesResId)
                                            ).build();

                                }
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist == null) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        } else {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // let the audio service know that the playlist has been expanded
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(B_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the shared one before the
                                // broadcast, so receivers see the new version.
                                Radio97965_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                // Broadcasts the Intent to notify the rest of the application
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // The save runs after the broadcast, moving the status on through
                            // SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileToSaveTo);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well because savePlaylist sets SAVING only for valid input; invalid
                // input goes from SAVING straight to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so it can reach a load or
            // expansion already running on the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again flags any unfinished loader
                // and expander.
                Radio97965_PlaylistManager.this.stopSelf();
            }
        }

        // super queues every intent for onHandleIntent, the cancel intent included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

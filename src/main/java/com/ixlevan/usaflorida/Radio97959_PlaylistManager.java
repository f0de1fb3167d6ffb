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

/**
 * Service for loading, expanding and saving of Playlists in a background thread. Activities can initiate
 * actions in this background service and can follow their progress by listening for the local Broadcasts
 * sent from the background service.
 *
 * The Playlist currently loaded, expanded or saved is kept here in this Service.
 */
public class Radio97959_PlaylistManager extends IntentService {

    /*
     * Key under which the last status is persisted in the shared preferences.
     */
    private static final String STATUS = "STATUS";

    /*
     * Name of the shared preferences holding the persisted status.
     */
    private static final String PREFERENCES_NAME = "com.ixlevan.usaflorida.Radio97959.PlaylistManager";

    /*
     * The current playlist being loaded, expanded or saved (or previously loaded but not currently being
     * worked on).
     */
    static private Playlist currentPlaylist;

    /*
     * Tracks the current status of the PlaylistManager: what it's or last doing (e.g. loading, expanding, etc.)
     * and result of that action (playlist was loaded/saved/expand or there was an error loading/saving/
     * expanding).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /*
     * If not null, the loader currently loading (or saving) a Playlist. (Needed here in the PlaylistManager
     * object so it can be told to cancel.)
     */
    private volatile Playlist.PlaylistLoader loader;

    /*
     * If not null, the expander currently expanding a Playlist. (Needed here in the PlaylistManager object
     * so it can be told to cancel.)
     */
    private volatile Playlist.PlaylistExpander expander;

    /*
     * Indicates if the current load/expand process was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Action for loading a Playlist from a file.
     */
    static final String ACTION_PLAYLIST_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action for expanding the current Playlist.
     */
    static final String ACTION_PLAYLIST_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action for saving the current Playlist to a file.
     */
    static final String ACTION_PLAYLIST_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action for cancelling the action in progress.
     */
    static final String ACTION_PLAYLIST_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Creates an Intent for loading the Playlist from the given file regardless of its age.
     *
     * @param context Context used for addressing this service.
     * @param filename Name of the file to be loaded.
     * @return The Intent to be passed to startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Radio97959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist. Leaving the extra out would instead apply
        // DEFAULT_MAX_AGE_MILLISECS in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Prefix used in constructing the fully-qualified value for all other action property constants.
     *
     * @return The prefix used in constants for the PlaylistManager's other action property constants.
     */
    public static String getActionPrefix() {
        // Gives "com.ixlevan.usaflorida.Radio97959.PlaylistManager.", so LOAD becomes
        // "com.ixlevan.usaflorida.Radio97959.PlaylistManager.action.LOAD". This method must not read
        // static fields, because the ACTION_ constants call it during class initialization. The
        // EXTRA_ keys do not use this prefix, so changing it alters only action and broadcast
        // names.
        return "com.ixlevan.usaflorida.Radio97959" + ".PlaylistManager.";
    }

    /**
     * Extra showing the filename of File being loaded or saved from (LOAD or SAVE) or from which the Playlist
     * was loaded.
     */
    static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";

    /**
     * Extra specifying the maximum age of a Playlist file (in milliseconds) to be loaded, relative to the
     * current system time. If the age of the Playlist file to be loaded exceeds this value, the Playlist
     * is not loaded and the status is set to STALE.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra holding the name of the status at the time a broadcast was sent.
     */
    static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

    /**
     * Extra holding the ID of the Playlist concerned by a broadcast.
     */
    static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra holding the resource ID of the string array of files used for expanding.
     */
    static final String EXTRA_EXPAND_FILES_ARRAY_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra holding the resource ID of the string array of titles used for expanding.
     */
    static final String EXTRA_EXPAND_TITLES_ARRAY_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra holding the resource ID of the string array of descriptions used for expanding.
     */
    static final String EXTRA_EXPAND_DESCRIPTIONS_ARRAY_RES_ID =
            "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra holding the resource ID of the string array of track types used for expanding.
     */
    static final String EXTRA_EXPAND_TYPES_ARRAY_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra indicating whether the expanded Playlist is to be saved to the file named by EXTRA_FILENAME.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default value for EXTRA_MAX_AGE_MILLISECS when loading a Playlist -- (24 hours, expressed as milliseconds)
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Constructor usually called from the Android OS, sets up a background thread for the PlaylistManager.
     */
    public Radio97959_PlaylistManager() {
        // The name labels the single worker thread. IntentService runs onHandleIntent there one
        // Intent at a time, while onStartCommand and onDestroy run on the main thread; this is why
        // the shared fields are volatile.
        super("Radio97959_PlaylistManager");
    }

    /**
     * Loads a Playlist from the given filename.
     *
     * @param filename Name of the Playlist file.
     * @param maxAgeInMilliseconds Indicates the maximum age of the Playlist in milliseconds. If the
     *                             age of the Playlist file exceeds this amount, will not load the
     *                             PlayList but will set its status to STALE. A value of 0 or less
     *                             accepts a Playlist of any age.
     * @return The playlist that was loaded or null if it was not loaded due to not found, access error
     * or too old (STALE playlist file).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadErrorStatus = PlaylistStatus.NOT_FOUND;

            try {
                long currentTimeInMilliseconds = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel this returns null and leaves status unchanged; the caller decides what
                // to report. On failure it stores ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Age runs from the file's saved time to the moment before loading.
                        // Example: a file saved 25 hours ago under the default limit gives
                        // 90,000,000 ms against 86,400,000 ms, so STALE. A saved time in the
                        // future gives a negative age, which is also STALE unless the limit is 0
                        // or less.
                        long elapsedMilliseconds = currentTimeInMilliseconds - loader.timestamp;
                        if ((maxAgeInMilliseconds <= 0)
                                || ((elapsedMilliseconds >= 0)
                                && (elapsedMilliseconds <= maxAgeInMilliseconds))) {
                            playlist = loader.getPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent
                            // stores it as currentPlaylist and sends PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            // Playlist is older than the maximum allowable, don't load but indicate such
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                // Returning inside the try skips setStatus(loadErrorStatus) below, so that call
                // runs only after an exception.
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first. A
                // missing file reports NOT_FOUND; any other read failure reports ERROR_LOADING.
                loadErrorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {      // could not read from file
                e.printStackTrace();
                loadErrorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadErrorStatus);
        }

        return playlist;
    }

    /**
     * Reads the last known status for the PlaylistManager from persisted state.
     *
     * @param context Base for retrieving context information.
     * @return The last known status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been persisted yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // This reads the persisted value, not the volatile field, so static callers without the
        // service instance still see the last status.
        SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((p != null) && (p.contains(STATUS))) {
            String status = p.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // Stored names must match PlaylistStatus constants, because valueOf throws
            // IllegalArgumentException for any other string. Renaming a constant therefore affects
            // values already on disk.
            playlistStatus = PlaylistStatus.valueOf(status);
        }

        return playlistStatus;
    }

    /**
     * Sets the given playlist as the PlaylistManager's current playlist.
     *
     * @param playlist The playlist to be set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by every instance in the process and
        // outlives a destroyed service.
        currentPlaylist = playlist;
    }


    /**
     * Saves the given Playlist to a file with the name as provided.
     *
     * @param playlistToSave Playlist to be saved.
     * @param filename Name of the file the playlist is saved to.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips saving. It ends in ERROR_SAVING with
        // an error broadcast whose filename may be null.
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL arriving during the save can reach this loader.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // don't coalesce the call to saveStatus() since that sends a broadcast
                setStatus(PlaylistStatus.SAVED);
                // SAVED is persisted before the broadcast, so receivers calling readStatus already
                // see it.
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Sets the PlaylistManager's current status, also using SharedPreferences mechanism to persist last
     * current status to disk.
     *
     * @param status New current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first because sendErrorBroadcast reads it. Always call this before
        // sending a broadcast that reports status.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Saves the PlaylistManager's current status to disk using SharedPreferences as a storage mechanism.
     *
     * @param key Key used in the stored shared preferences.
     * @param value Value to be associated with the key (status at the time when the method was called).
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit() writes synchronously, so the status is on disk before any broadcast
                // that follows.
                e.commit();
            }
        }
    }

    /**
     * Sends a Broadcast that the Playlist was successfully saved.
     *
     * @param filename Name of the file that was saved in the call just completed.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a Broadcast that there was an error loading, saving or expanding the Playlist.
     *
     * @param filename Name of the file that was being attempted to be loaded or saved. May be null.
     * @param playlistId Unique ID of the playlist being either loaded, saved or expanded. May be null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last known state of the current playlist -- a reference to it, which could be null if
     * there is no known current playlist.
     *
     * @return The current playlist, if available. Null if there is no known current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if a Playlist is in the process of being expanded. Convenience method for
     * a PlaylistStatus of EXPANDING.
     *
     * @param context Base for retrieving context information.
     * @return true if status is EXPANDING, false if status is something else -- UNKNOWN or an
     * indication of the result of a previous load, expand or save -- or the PlaylistManager's
     * status is not persisted.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a Playlist is in the process of being loaded (including expanded). Convenience
     * method for a PlaylistStatus of LOADING or EXPANDING.
     *
     * @param context Base for retrieving context information.
     * @return true if  status is LOADING, EXPANDING, false if status is something else --
     * UNKNOWN or an indication of the result of a previous load, expand or save
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                        || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if a Playlist is in the process of being saved. Convenience method for
     * a PlaylistStatus of SAVING or EXPANDING.
     *
     * @param context Base for retrieving context information.
     * @return true if status is SAVING or EXPANDING, false if status is something else -- UNKNOWN or an
     * indication of the result of a previous load, expand or save -- or the PlaylistManager's
     * status is not persisted.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion can end in savePlaylist when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return ((status == PlaylistStatus.SAVING)
                        || (status == PlaylistStatus.EXPANDING));
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager. It is set here, before any
        // Intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by Android Operating System when this service is shut down. Cancels a load in progress
     * (unless a save is in progress) and any expansion in progress.
     */
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled. Otherwise an active load or
        // save, and any running or waiting expansion, is cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)) {
            if (loader.isPending()
                    || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Examines the given Intent and processes a supported Action: LOAD, EXPAND or SAVE. Upon completion, sends
     * a Broadcast message indicating whether the last action was successful or not.
     *
     * This method is called by the Android platform as the result of a call to startService().
     *
     * @param intent Intent to be processed -- containing the Action to be processed and information to
     *               process the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent is ignored and status is left unchanged.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename =  intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24-hour default applies; createLoadIntent sends 0 to
                // accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // CANCEL can arrive on the main thread at any point during the load, so all
                    // three flags are checked. A cancelled load is never reported as loaded, even
                    // if a playlist came back.
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            // send the broadcast message that the playlist load was successful
                            if (loadedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current only after a successful,
                                // uncancelled load; a failed load keeps the previous one.
                                currentPlaylist = loadedPlaylist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }

                        } else {
                            // indicate the loading of the playlist failed inside a broadcast message
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist. Receivers use it to tell these cases apart.
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }

                    } else {
                        // loader/expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                // A missing ID defaults to 0, which is not a valid resource. getStringArray then
                // throws Resources.NotFoundException, so callers must supply all four IDs.
                int filesArrayId = intent.getIntExtra(EXTRA_EXPAND_FILES_ARRAY_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_EXPAND_TITLES_ARRAY_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_ARRAY_RES_ID, 0);
                int typesArrayId = intent.getIntExtra(EXTRA_EXPAND_TYPES_ARRAY_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (!cancelled) {
                    if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The arrays of files, titles, descriptions and types are read from the
                            // resources and used for expanding the playlist.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] audioItemIds = resources.getStringArray(filesArrayId);
                                String[] itemTitles = resources.getStringArray(titlesArrayId);
                                String[] itemDescriptions = resources.getStringArray(descriptionsArrayId);
                                String[] audioItemTypes = resources.getStringArray(typesArrayId);

                                // Metadata is copied onto the expander before build() so the
                                // expanded playlist keeps it.
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                expander.author = unexpandedPlaylist.author;
                                expander.source = unexpandedPlaylist.source;

                                expandedPlaylist = expander.expand(audioItemIds, itemTitles, itemDescriptions, audioItemTypes)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedPlaylist.id);
                    return;
                }

                // if expander was cancelled while expanding the Playlist
                if ((expander != null)
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                // if everything was successful
                } else if (expandedPlaylist != null) {
                    // playlist expansion successful -- playlist has been completely expanded
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the unexpanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // have the expanded playlist as the current one
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);

                        // save the playlist now
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast on the same thread. Status
                            // then goes EXPANDED, SAVING, then SAVED or ERROR_SAVING, each ending
                            // with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = Radio97959_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     *
     * On the CANCEL action, cancels the loader and the expander in progress and stops this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent processes one Intent at
        // a time. Queued behind a running load or expansion, it would only be seen after that
        // finished.
        if ((intent != null) && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // queue local handler to stop this service
            stopSelf();
        }

        // super still queues the Intent, so CANCEL also reaches onHandleIntent, which ignores it.
        // The stopSelf() above takes no start ID, so the service stops regardless of queued
        // Intents and onDestroy runs as well.
        return super.onStartCommand(intent, flags, startId);
    }

}

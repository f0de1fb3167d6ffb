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
 * IntentService that loads a Playlist from disk, expands a Playlist from array resources and saves a Playlist to
 * disk. Results are published as local broadcasts.
 * <p/>
 * The current status is also stored in SharedPreferences, so that an Activity that has been destroyed and recreated
 * (e.g., after a screen rotation) can check on the Service's state through the static methods, independent of the
 * Intent that started it.
 * 
 * @see com.ixlevan.usaflorida.Playlist
 * @see IntentService
 */
public class Radio97944_PlaylistManager extends IntentService
{

    /**
     * Prefix of the extra keys used by this class
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";

    /**
     * Name of the SharedPreferences file holding the status
     */
    private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97944.PlaylistManager";

    /**
     * Cancel any currently running playlist manage operations
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Use the PlaylistExpander to expand an entire playlist
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Load a new Playlist
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Save the currently loaded Playlist
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Broadcast fired when a Playlist is successfully expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast fired when a Playlist is successfully loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast fired when a Playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast fired whe a Playlist is successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast fired when an error occurs
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Default maximum age of a loaded Playlist, when the load Intent gives none
     */
    public static final long CACHE_EXPIRATION = 86400000L;

    /**
     * XML filename that is used by the com.ixlevan.usaflorida.Playlist.PlaylistLoader to load or save a Playlist.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Id of the text-based array resource containing the PlaylistExpander file field
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Maximum age in milliseconds for a cached playlist before dropping it.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The id of the Playlist that was prepared, for broadcasts indicating that it was successfully prepared.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * After expanding a Playlist indicates if the expanded Playlist should be saved to disk.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Id of the text-based array resource containing the PlaylistExpander track description field
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Id of the text-based array resource containing the PlaylistExpander track type field
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Id of the text-based array resource containing the PlaylistExpander track title field
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Text-based error flag for broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // The current Playlist; may or may not be initialized.
    private static Playlist currentPlaylist;

    // The PlaylistLoader that loads a persisted Playlist from disk or saves one to disk
    private volatile Playlist.PlaylistLoader store;

    // The PlaylistExpander that builds a Playlist from array resources
    private volatile Playlist.PlaylistExpander expander;

    // If true, the current operation is cancelled
    private volatile boolean cancelled;

    // LocalBroadcastManager, for publishing event broadcasts
    private LocalBroadcastManager broadcaster;

    // Current PlaylistManager processing status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Constructor
    public Radio97944_PlaylistManager()
    {
        super("Radio97944_PlaylistManager");
    }

    /**
     * Helper method which creates an Intent suitable to load the given filename. The maximum age is set to 0, so the
     * age of the stored Playlist is not checked.
     * 
     * @param context
     *            Context
     * @param filename
     *            XML filename from which to load the Playlist.
     * @return the Intent configured to load the given xml filename
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Max age 0 turns off the age check, because loadPlaylist only checks age when maxAge > 0.
        final Intent ret = new Intent(ACTION_LOAD, null, context,
                Radio97944_PlaylistManager.class);
        ret.putExtra(
                EXTRA_FILENAME,
                filename);
        ret.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return ret;
    } // createLoadIntent(Context, String)

    /*
     * This method should be called on a worker thread, loads the XML playlist into a Playlist object. Sets the member
     * 'store' to the PlaylistLoader being used to load the playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist loaded = null;
        // Kept in a field so that onStartCommand (ACTION_CANCEL) and onDestroy can mark this
        // loader cancelled from another thread while load() runs.
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {

            PlaylistStatus failStatus = PlaylistStatus.ERROR_LOADING;
            try {
                // The time is taken before load() starts, so the age is measured from when the
                // load began.
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // Returns null here, storing ERROR_LOADING when the loader failed; onHandleIntent
                // checks for cancellation after this returns.
                if (this.store.isCancelled() || this.store.hasFailed()) {
                    if (this.store.hasFailed()) {
                        setStatus(failStatus);
                    }
                    return loaded;
                }
                // A negative age (file time later than now) counts as too old. Example: maxAge
                // 86400000 and a file written 25 hours ago gives age 90000000, which is more than
                // maxAge, so the status is STALE.
                final long age = now - this.store.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // too old
                    setStatus(PlaylistStatus.STALE);
                    // Returning inside the try skips the failStatus assignment below, so STALE
                    // remains the stored status.
                    return loaded;
                }

                loaded = this.store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
                return loaded;
            }
            catch (final FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and Java rejects an unreachable catch.
                failStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e) {
                e.printStackTrace();

                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }
        return loaded;
    } // loadPlaylist(String, long)

    /**
     * Gets the status of the Playlist Manager Service by extracting the Status from Shared Preferences. Returns UNKNOWN
     * if the status has not yet been saved.
     * 
     * @param context
     *            Context used to load the shared preference
     * @return the PlaylistStatus of the Playlist Manager Service, if it can be determined from saved preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Stored names come from PlaylistStatus.name() in saveStatus. Enum.valueOf throws
            // IllegalArgumentException for a name that is not in the enum.
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    } // readStatus(ContextWrapper)

    /**
     * Store the current status of the current playlist.
     * 
     * @param key
     *            Key used to store the value into a SharedPreference file
     * @param status
     *            The current status to store.
     */
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        key,
                        status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    } // saveStatus(String, PlaylistStatus)

    /*
     * Saves the specified Playlist and broadcasts the event to registered listeners. If the playlist is null, the
     * filename is null or empty string, or saving fails, an error is broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, skips saving and goes to ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistLoader(
                    playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(
                        this,
                        filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);

                // This return keeps a successful save from reaching the error path below.
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(
                filename,
                null);

    } // savePlaylist(Playlist, String)

    /**
     * Helper method that sets the current Playlist Manger Service status and stores it into a SharedPreferences file
     * 
     * @param status
     *            Current status of the PlaylistManager
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field feeds EXTRA_STATUS in broadcasts and the check in onDestroy. The stored
        // preference serves the static readers, which have no service instance.
        this.status = status;

        this.saveStatus(
                "STATUS",
                status);
    }

    /**
     * Helper method that fires a broadcast when a Playlist is saved.
     * 
     * @param filename
     *            Playlist filename for the broadcast
     */
    private void sendSavedBroadcast(final String filename)
    {
        final Intent notifier = new Intent();
        notifier.setAction(BROADCAST_PLAYLIST_SAVED);
        notifier.addCategory(Intent.CATEGORY_DEFAULT);
        notifier.putExtra(
                EXTRA_FILENAME,
                filename);
        this.broadcaster.sendBroadcast(notifier);
    }

    /**
     * Helper method that fires a broadcast for the given error.
     * 
     * @param filename
     *            filename to set in the error broadcast
     * @param playlistId
     *            optional playlist ID string
     */
    private void sendErrorBroadcast(final String filename, final String playlistId)
    {
        final Intent notifier = new Intent();
        notifier.setAction(BROADCAST_ERROR);
        notifier.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller must call setStatus before sending.
        notifier.putExtra(
                EXTRA_STATUS,
                this.status.name());
        if (filename != null) {
            notifier.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            notifier.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        this.broadcaster.sendBroadcast(notifier);
    } // sendErrorBroadcast(String, String)

    /**
     * @return the action-string prefix for this class
     */
    public static String getActionPrefix()
    {
        // This is a static method because the ACTION_ and BROADCAST_ constants are built from it
        // in static initializers. It differs from EXTRA_PREFIX, so action and extra names never
        // collide.
        return "com.ixlevan.usaflorida.Radio97944.PlaylistManager.";
    } // getActionPrefix()

    /**
     * Gets the latest playlist processed by this service.
     * 
     * @return The latest playlist processed by this service, or null if this service has never loaded one yet.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    } // getCurrentPlaylist()

    /**
     * Determines if the APP (via the Playlist Manager Service) is currently expanding a Playlist.
     * 
     * @param context
     *            Context used to load our shared preference status
     * @return TRUE if the service is expanding a Playlist, FALSE if not.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // This reads the persisted value, so it reports the last status written, even when the
        // service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the APP (via the Playlist Manager Service) is currently loading or expanding a Playlist.
     * 
     * @param context
     *            Context used to load the shared preference status
     * @return TRUE if the APP is loading or expanding a Playlist. Returns FALSE otherwise.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } // isLoading(ContextWrapper)

    /**
     * Determines if the APP (via the Playlist Manager Service) is currently expanding or saving a Playlist.
     * 
     * @param context
     *            Context used to load the shared Application's preferences.
     * @return TRUE if the Playlist Service is expanding or saving a Playlist. Returns FALSE if the service is not
     *         currently in one of these states.
     */
    static boolean isBusy(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING and SAVING are both checked because a save can follow an expansion on the same
        // intent.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param currentPlaylist
     *            the Playlist to use as the current one
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Radio97944_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    } // onCreate()

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled, so a save in progress is not cut short
        // by destroy.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.store != null) {
                if (this.store.isRunning() || this.store.isPending()) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // This runs on the single IntentService worker thread, one intent at a time, in the order
        // they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the default is CACHE_EXPIRATION: 86400000 ms = 24 × 60 ×
                // 60 × 1000, one day. createLoadIntent passes 0 to skip the age check.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        CACHE_EXPIRATION);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(
                            filename,
                            maxAge);
                    // This is checked after the load returns, so a cancel that arrives mid-load
                    // yields CANCELLED_LOADING and no playlist is published.
                    if (this.cancelled || this.store != null && this.store.isCancelled()
                            || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(
                                filename,
                                null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent notifier = new Intent();
                            notifier.setAction(BROADCAST_PLAYLIST_LOADED);
                            notifier.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            notifier.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            notifier.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcaster.sendBroadcast(notifier);
                        }
                        return;
                    }
                    // Reached when the load returned null without a cancel (missing file, stale
                    // cache or load error). EXTRA_STATUS carries which one.
                    final Intent notifier = new Intent();
                    notifier.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notifier.addCategory(Intent.CATEGORY_DEFAULT);
                    notifier.putExtra(
                            EXTRA_STATUS,
                            this.status.name());
                    notifier.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    this.broadcaster.sendBroadcast(notifier);
                }
                else {
                    // Reached for a null or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(
                            filename,
                            null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Absent extras yield 0. Zero is never a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; all four ids must be supplied.
                    final int files = intent.getIntExtra(
                            EXTRA_FILES_RES_ID,
                            0);
                    final int titles = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptions = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(saveFilename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    if (!this.cancelled) {
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Kept in a field so that ACTION_CANCEL and onDestroy can cancel
                                // the expansion from another thread.
                                this.expander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id,
                                        currentPlaylist.name);
                                if (this.expander != null) {
                                    final String[] files_arr = resources.getStringArray(files);
                                    final String[] titles_arr = resources.getStringArray(titles);
                                    final String[] descriptions_arr = resources.getStringArray(descriptions);
                                    final String[] trackTypes_arr = resources.getStringArray(trackTypes);
                                    // The expander constructor takes only the id and name, so the
                                    // rest of the metadata is copied from the current playlist.
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.source = currentPlaylist.source;
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.category = currentPlaylist.category;
                                    final Playlist temp = this.expander
                                            .expand(
                                                    files_arr,
                                                    titles_arr,
                                                    descriptions_arr,
                                                    trackTypes_arr)
                                            .build();
                                    if (temp != null) {
                                        playlist = temp;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(
                                null,
                                currentPlaylist.id);
                        return;
                    }
                    // Catches a cancel that arrived while build() was running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(
                                null,
                                playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            final Intent notifier = new Intent();
                            notifier.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifier.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out.
                            setCurrentPlaylist(playlist);
                            notifier.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.broadcaster.sendBroadcast(notifier);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            this.savePlaylist(
                                    playlist,
                                    saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(
                                null,
                                playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    final String filename = null;
                    final String playlistId = null;
                    this.sendErrorBroadcast(
                            filename,
                            playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before input is checked; savePlaylist replaces it with
                // ERROR_SAVING when the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(
                        currentPlaylist,
                        filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    } // onHandleIntent(Intent)

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Handling the
            // cancel here stops running work at once instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                this.stopSelf();
            }
        }
        // The call to super queues the intent for onHandleIntent, where ACTION_CANCEL does
        // nothing.
        return super.onStartCommand(
                intent,
                flags,
                startId);
    }

} // class Radio97944_PlaylistManager

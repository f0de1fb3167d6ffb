/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and keeps it only if it is fresh enough, EXPAND rebuilds the held playlist from
 * string-array resources and may then save it, and SAVE writes the held playlist to a file. The
 * current playlist lives in a static field that callers reach through getPlaylist and setPlaylist,
 * so it outlives any one service instance. Each status change is written to private
 * SharedPreferences, which the static status queries read back. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A CANCEL intent is acted on in
 * onStartCommand, which flags the running loader or expander instead of waiting in the queue.
 */
package com.ixlevan.usaflorida;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and broadcasts the results locally.
 */
public class Radio97937_PlaylistManager extends IntentService {

    // constants
    private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97937.PlaylistManager.";
    /**
     * Action strings pick the branch taken in onHandleIntent; CANCEL is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Local broadcast actions sent when a task ends; each carries the filename, the playlist id or
     * the status name as extras.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.extra.";
    /**
     * A max age of 0 or less turns off the age check in loadPlaylist; when this extra is missing,
     * onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    // default value for maxAgeMillisecs argument if not supplied -
    //   86400000 = 24 * 60 * 60 * 1000 = number of milliseconds in a day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    // static variables
    private static Playlist playlist;
    // instance variables
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and flag them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value persisted by setStatus; it is also the status name sent in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a CANCEL arrives and never cleared in this instance, so later LOAD and EXPAND
     * intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none may run before the
     * service is created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // static methods

    /**
     * Builds an intent that starts this service to perform action Load for the
     * given file, with no maximum age. If the service is already performing a
     * task this action will be queued.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The Intent targets this service class explicitly, so the action string only chooses the
        // branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so any readable saved playlist is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Shared by every caller in the process; LOAD and EXPAND replace it, while SAVE and EXPAND
     * read it.
     */
    static void setPlaylist(Playlist playlist) {
        Radio97937_PlaylistManager.playlist = playlist;
    }

    /**
     * Reads the same preferences file that saveStatus writes, so it reflects the last setStatus
     * call even when no service instance exists; it gives UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.ixlevan.usaflorida.Radio97937.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf needs the stored string to be a PlaylistStatus constant name, which
            // saveStatus provides by writing status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                 || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                 || (status == PlaylistStatus.EXPANDING));
    }

    // instance methods

    public Radio97937_PlaylistManager() {
        // The name labels the worker thread that IntentService creates for onHandleIntent.
        super("Radio97937_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // if loading, stop loading
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            // Reached only when the status is not SAVING, because savePlaylist reuses the
            // playlistLoader field for writing and that loader is left alone.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                // Only the state is set here; loadPlaylist and onHandleIntent later read it
                // through isCancelled and report the load as cancelled.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // if expanding, stop expanding
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before any file access, so status queries see that work is
                // in progress.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from buildLoadIntent carry 0; a missing extra means one day (86400000
                // ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;

                // only load if the filename is valid, otherwise broadcast an error
                if ((filename != null) && (! "".equals(filename))) {

                    // Returns null when the file is missing, unreadable, stale or cancelled; the
                    // reason is left in status.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancellation, whether from the instance flag, the loader or an expander
                    // left from an earlier EXPAND, skips the result broadcasts and ends as
                    // CANCELLED_LOADING.
                    if (! cancelled
                            && ((playlistLoader == null) || ! playlistLoader.isCancelled())
                            && ((playlistExpander == null) || ! playlistExpander.isCancelled())) {

                        // broadcast playlist loaded
                        if (playlist != null) {

                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a stale or
                            // failed load keeps the previous one.
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else {

                            // broadcast playlist not loaded
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        // Returning here skips the error broadcast below, which covers only
                        // cancelled or invalid requests.
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                } else {

                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

                // Shared tail of the cancelled and invalid-filename cases; the status extra tells
                // them apart.
                broadcastError(filename, null);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                final Playlist storedPlaylist = getPlaylist();
                Playlist playlist = null;

                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                String filename = null;
                boolean savePlaylistAfterExpanding = false;

                // Expansion needs a playlist that is already held; without one the task ends as
                // ERROR_EXPANDING and the error carries no id.
                if (storedPlaylist != null) {

                    playlistId = storedPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // requests a save, which savePlaylist then reports as ERROR_SAVING.
                    savePlaylistAfterExpanding = (
                            ( ! "".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                } else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A CANCEL that arrived before this point ends the task before any resources are
                // read.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylist.id);
                    return;

                } else if (storedPlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null){

                        // A new expander is made for each EXPAND and kept in the field, so
                        // onStartCommand and onDestroy can cancel it while it expands.
                        playlistExpander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name);

                        if (playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata that is not rebuilt from resources is copied from the
                            // stored playlist, so the expanded playlist keeps it.
                            playlistExpander.description = storedPlaylist.description;
                            playlistExpander.author = storedPlaylist.author;
                            playlistExpander.category = storedPlaylist.category;
                            playlistExpander.source = storedPlaylist.source;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();

                        }
                    }
                }
                // Checked after expand returns, because a cancel can arrive on the main thread
                // while expand runs; a cancelled expansion is reported as such even when a
                // playlist was built.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives storedPlaylist, before setPlaylist below swaps in
                    // the expanded one.
                    AudioService.onPlaylistExpanded(storedPlaylist);
                    // broadcast playlist expanded
                    if (playlist != null) {

                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on getPlaylist returns the expanded playlist, which a later
                        // SAVE writes.
                        setPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // savePlaylist sends its own SAVED or ERROR broadcast after the EXPANDED one.
                    if (savePlaylistAfterExpanding) {
                        // save the playlist (which will cause it to be broadcast)
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is held; a null playlist or a missing filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // this only needs to be handled in onStartCommand - it is
                // ignored here
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while a queued task is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which flags any loader or expander that
                // is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // instance methods
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist newPlaylist = null;
        // Kept in the field so a CANCEL can flag it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // computed age.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled without throwing, the status stays LOADING and null
                // is returned; if it failed, the status becomes ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // the loader did not throw an Exception, check age
                    long lastModified = playlistLoader.timestamp;
                    // Example: with a max age of 86400000 and a file written two days earlier, the
                    // age is 172800000, which is above the limit, so the status becomes STALE and
                    // null is returned; a timestamp in the future gives a negative age and is also
                    // stale.
                    long ageMillisecs = nowMillisecs - lastModified;
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the playlist is fresh enough, load it into memory
                        newPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh load is reported to the audio service; stale or failed
                        // loads are not.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so receivers can tell it apart from
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Any path that does not return after a successful write falls through to ERROR_SAVING and an
     * error broadcast, including null input.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // if the playlist and filename are valid
        // save the playlist
        if ((playlist != null)
                && (filename != null)
                && (! "".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one that wraps the playlist to write; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy read by getStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usaflorida.Radio97937.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the value is stored before this task broadcasts
                // its result.
                editor.commit();
            }
        }

    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call is the reason receivers get; the filename and id
        // are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread,
 * and reports each outcome through local broadcasts. All three actions share the static
 * loadedPlaylist: a load fills it, an expand reads and replaces it, and a save writes it out, so
 * expand and save need an earlier load or setLoadedPlaylist. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static readers can check
 * progress from any context. Cancellation arrives through onStartCommand on the main thread, which
 * can run while an intent is still being handled.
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

// Loads, expands and saves playlists in the background and persists the current status
public class Radio97931_PlaylistManager extends IntentService {
    /**
     * Receivers must register for these exact action names; each is the getActionPrefix value plus
     * "broadcast." and a suffix.
     */
    private final static String BROADCAST_ERROR = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Preferences file that holds only the persisted status, stored under PREF_STATUS as the enum
     * constant's name.
     */
    private final static String PREFS_NAME = "com.ixlevan.usaflorida.Radio97931.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * The extra keys use a different prefix from the actions, so getActionPrefix cannot be used to
     * build them.
     */
    final static String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    final static String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand branch, where a missing value counts as false.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The actions are private, but each equals getActionPrefix plus "action." and a suffix.
     */
    private final static String ACTION_LOAD = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.ixlevan.usaflorida.Radio97931.PlaylistManager.action.CANCEL";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request in onStartCommand and checked by both the load and the expand
     * branch.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and stays readable through
     * getLoadedPlaylist after the service stops.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97931_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader is stored in the field before loading, so a cancel that arrives during the
        // load marks this loader and not an older one.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            PlaylistStatus loadStatus;
            try {
                long age = 0;
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed())) {
                    long datetime = playlistStore.timestamp;
                    age = now - datetime;
                    // With maxAge 86400000 and a timestamp two days old, age is 172800000 and
                    // exceeds maxAge, so the result is STALE and playlist stays null; a timestamp
                    // in the future gives a negative age, which is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about a playlist that passed the age
                        // check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadStatus);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // fail starts true, so a null playlist or a null or empty filename skips the save and ends
        // in ERROR_SAVING with an error broadcast.
        boolean fail = true;
        if (playlist != null && filename != null && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a fresh loader, which does the writing; the field is
            // updated so that onDestroy can see it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after save returns without throwing.
                    broadcastPlaylistSaved(filename);
                    fail = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    fail = true;
                }
            }
        }
        if (fail) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Radio97931_PlaylistManager() {
        super("Radio97931_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled; only a pending or
        // running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the max age defaults to one day in milliseconds;
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && "".equals(filename) == false) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was returned. An expander that an
                    // earlier expand on this instance cancelled also counts.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send result back to caller
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, because the broadcast
                            // carries only the id and filename, and receivers fetch the playlist
                            // through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell the cases apart, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    // A missing or empty filename fails at once, and the error broadcast carries
                    // no filename when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expanded = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken because the static field can be replaced from elsewhere
                // while the expansion runs.
                Playlist source = loadedPlaylist;
                String expandedId = null;
                if (source != null) {
                    expandedId = source.id;
                    // All four string array ids must be passed; each one defaults to 0 when
                    // absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // saving is true even when the filename extra is absent, because
                    // "".equals(null) is false; savePlaylist then reports ERROR_SAVING for the
                    // null name.
                    boolean saving = "".equals(filename) == false;
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked only once here, before expanding, and the early
                    // return skips all of the status handling below.
                    if (cancelled) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the source's id and name, and the next lines
                                // copy its other metadata so that the built playlist keeps it.
                                playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] types = resources.getStringArray(typesId);
                                    playlistExpander.description = source.description;
                                    playlistExpander.source = source.source;
                                    playlistExpander.author = source.author;
                                    playlistExpander.category = source.category;
                                    // The four arrays are passed to expand in parallel, then build
                                    // produces the new playlist.
                                    expanded = playlistExpander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // The expander is null only when no resources were available; expanded is then
                    // null, which leads to ERROR_EXPANDING. A cancelled expander yields
                    // CANCELLED_EXPANDING, even if build returned a playlist.
                    if (playlistExpander == null || playlistExpander.isCancelled() == false) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the source playlist, before
                            // loadedPlaylist is replaced with the expanded one.
                            AudioService.onPlaylistExpanded(source);
                            // Send result back to caller
                            if (expanded != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later ACTION_SAVE writes
                                // the expanded version.
                                loadedPlaylist = expanded;
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                            // Saving only happens after the expanded broadcast, and only when the
                            // intent asked for it with a non-empty filename.
                            if (saving && saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever playlist is held at this moment gets saved; if it is null, the save
                // fails with ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Not used
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes the preference synchronously, so readStatus in another component sees the
        // new value as soon as this returns.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so that readStatus can turn it back into a constant with
                // valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than a live instance, so they report the last
     * status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // Only names written by persistStatus are expected here; valueOf throws
                // IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        // Send result back to caller
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened; the filename and id are added
        // only when they are known.
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Send result back to listener
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get only the filename; the saved playlist is still available through
        // getLoadedPlaylist.
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Callers can build action names by appending suffixes, for example "broadcast.ERROR" or
     * "action.CANCEL".
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usaflorida.Radio97931.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        // Lets callers seed the shared playlist for expand or save without loading from a file.
        Radio97931_PlaylistManager.loadedPlaylist = playlist;
    }
}

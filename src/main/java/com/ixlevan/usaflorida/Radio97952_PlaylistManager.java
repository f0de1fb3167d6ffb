/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request
 * intent at a time. Progress is kept as a PlaylistStatus that is mirrored into SharedPreferences
 * and reported to receivers through local broadcasts. onHandleIntent dispatches by action. Load
 * reads a file through PlaylistLoader, checks its age, and publishes it in the static
 * currentPlaylist. Expand builds a new playlist from four string-array resources, replaces
 * currentPlaylist and can then save it. Save writes currentPlaylist to a file. Cancel is handled
 * on the main thread in onStartCommand, which sets flags that the worker checks between steps.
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

public class Radio97952_PlaylistManager extends IntentService {

    /**
     * Built at class initialisation from getActionPrefix(), so it shares the prefix used by every
     * broadcast action below.
     */
    private static final String ACTION_LOAD = getActionPrefix()
            + "action.LOAD";
    
    private static final String EXTRA_FILENAME = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread. setStatus keeps the
     * persisted copy in step with this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark a load in
     * progress as cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Static, so the playlist survives from one request to the next and from one service instance
     * to the next. Load and expand replace it. Expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Only onStartCommand sets this, and nothing here clears it, so once a cancel arrives every
     * later request handled by this instance stops at its cancel check.
     */
    private volatile boolean cancelled;
    
    public Radio97952_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio97952_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio97952_PlaylistManager.ACTION_LOAD,
                null, context, Radio97952_PlaylistManager.class);
        intent.putExtra(Radio97952_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only when maxAgeMillis > 0. Without this extra, onHandleIntent would default to one day.
        intent.putExtra(Radio97952_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String PLAYLIST_STATUS_PREFS_FILENAME = "com.ixlevan.usaflorida.Radio97952.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFS_KEY = "STATUS";
    
    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can query it without a running service. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.ixlevan.usaflorida.Radio97952.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null if the load is cancelled or failed, the file is stale, or reading fails. On
     * cancel the status stays as the caller left it, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each load, stored in the field so a cancel arriving on the main thread
        // can reach it.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before reading, so time spent in load does not count
                // toward the file's age.
                long curTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else if (maxAgeMillis > 0 && (curTimeMillis - this.playlistLoader.timestamp < 0 || curTimeMillis - this.playlistLoader.timestamp > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this branch produces a non-null result. AudioService is told before
                    // onHandleIntent sends the PLAYLIST_LOADED broadcast.
                    playlist = this.playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null or empty playlist or filename fails at once with ERROR_SAVING. Otherwise the status
     * moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error
     * broadcast. While the status is SAVING, onDestroy leaves the loader alone so the write can
     * finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces any load loader in the field, so a later cancel targets the
        // save.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so the new value is stored before the worker moves on and
     * before getStatus reads it from another component.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_STATUS_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value never drift apart.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PLAYLIST_STATUS_PREFS_KEY, newStatus);
    }

    /**
     * The status extra carries the current status, which is why each caller sets the failing
     * status before calling this. The filename and id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error intent:
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        // broadcastManager is assigned in onCreate, which the framework runs before any intent
        // reaches onHandleIntent.
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        // Broadcast PLAYLIST_SAVED intent:
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Because this reads the stored status, it reflects the last step recorded by any run of
        // the service, not only the current one.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread while the worker may still be busy. A load is cancelled only
        // while the loader is running or pending and no save is underway. The expander is
        // cancelled through its own cancel().
        if (status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) ) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) ) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    private final static String EXTRA_FILES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";

    private final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";

    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so each later exit overwrites it with a final status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio97952_PlaylistManager.EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, which fits in an int before it is
                // widened to long. It applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel can come from the flag, the loader or the expander field. Any one of
                // them turns the result into CANCELLED_LOADING, even if a playlist was returned.
                if (cancelled ||
                        (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast PLAYLIST_LOADED intent:
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed or stale load
                        // keeps the previous playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME,
                                filename);
                        i.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Broadcast PLAYLIST_NOT_LOADED intent:
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the playlist was not loaded: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                // Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
                // left in place. When none is set, it fails with ERROR_EXPANDING and no id.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = playlist.id;
                // The four resource ids are passed together, and each must name a string array for
                // getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test because "".equals(null) is false. If the save
                // flag is also true, savePlaylist then rejects the null filename with ERROR_SAVING
                // after expansion has succeeded.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // The expander takes the source id and name. The next lines copy
                        // description, author, category and source so the built playlist keeps
                        // them.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.playlistExpander != null) {
                            String[] sources = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                             this.playlistExpander.description = playlist.description;
                             this.playlistExpander.author = playlist.author;
                             this.playlistExpander.category = playlist.category;
                             this.playlistExpander.source = playlist.source;
                             Playlist.PlaylistExpander partialExpandedPlaylist = this.playlistExpander.expand(sources, titles, descriptions, trackTypes);
                             expandedPlaylist = partialExpandedPlaylist.build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel from the main thread can land while expand is running, so the expander
                // is checked again after it returns, and the error carries the source id.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist. currentPlaylist is switched to
                    // the expanded one just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        // Broadcast expanded playlist intent:
                        Intent i = new Intent();
                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves from
                    // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist replaces this SAVING status with
                // ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                            intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't do anything here. Response to CANCEL happens in onStartCommand():
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag covers the gaps between loader and expander checks. Cancelling both
                // objects as well stops work that is already inside load or expand.
                cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancellation for any
                // loader or expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

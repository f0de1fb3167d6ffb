/*
 * Runs playlist work (load from a file, expand from resource string arrays, save to a file) as an
 * IntentService that handles one queued action at a time on a worker thread. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus
 * helpers can see progress from elsewhere. Results go out as local broadcasts, and successful
 * loads and expansions also replace the static currentPlaylist that later EXPAND and SAVE actions
 * read. EXPAND and SAVE therefore need an earlier successful LOAD or a call to setCurrentPlaylist.
 * A CANCEL action is caught in onStartCommand on the main thread and flags the running loader or
 * expander.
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

public class Radio97941_PlaylistManager
    extends IntentService
{
    /**
     * Preferences file holding the persisted STATUS key, which is shared by the service instance
     * and the static status readers.
     */
    private static final String PREFS_NAME = "com.ixlevan.usaflorida.Radio97941.PlaylistManager";
    /**
     * Static so it outlives a single service instance. LOAD and EXPAND successes and
     * setCurrentPlaylist write it, while EXPAND and SAVE read it.
     */
    private static Playlist    currentPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so it stays set for the rest of this instance.
     */
    private volatile boolean   cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader   playlistLoader;
    /**
     * In-memory copy of the last status written by setStatus, which the broadcast helpers put into
     * their STATUS extra.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;

    public Radio97941_PlaylistManager()
    {
        super("Radio97941_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check, because loadPlaylist only compares ages when the limit is above zero.
     */
    static Intent createLoadIntent(final Context context, final String file)
    {
        final Intent iLoad = new Intent("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.LOAD",
                                  null,
                                  context,
                                  Radio97941_PlaylistManager.class);

        iLoad.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
        iLoad.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return (iLoad);
    }
    
    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled loader leaves the status unchanged and returns null. The loader goes into a field
     * so that onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(final String file, final long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

            if (playlistLoader != null)
            {
                try
                {
                    // The time is taken before loading, so the age is measured against when the
                    // request started.
                    final long now = System.currentTimeMillis();

                    playlistLoader.load(this, file);

                        if ((!playlistLoader.isCancelled()) &&
                            (!playlistLoader.hasFailed()))
                        {
                            // A negative age means the stored timestamp lies in the future, and
                            // that also counts as stale. For example, with a one-day limit
                            // (86400000 ms), a file saved two days earlier has an age of 172800000
                            // and is rejected.
                            if ((maxAgeMillis > 0) &&
                                ((now - playlistLoader.timestamp < 0L) ||
                                 (now - playlistLoader.timestamp > maxAgeMillis)))
                            {
                                // Too old.

                                setStatus(PlaylistStatus.STALE);
                                // The playlist is still null here, so the caller sends
                                // PLAYLIST_NOT_LOADED with STALE.
                                return (playlist);
                            }

                            playlist = playlistLoader.getPlaylist(this);

                            // AudioService is only told about playlists that passed the age check.
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else if (playlistLoader.hasFailed())
                        {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                catch (final FileNotFoundException fnfe)
                {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return (playlist);
    }

    /**
     * Static so that callers holding any ContextWrapper can query progress without a service
     * instance. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            if ((settings != null) &&
                (settings.contains("STATUS")))
            {
                // The stored value is always an enum name written by saveStatus, so valueOf maps
                // it back to the constant.
                playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }

        return (playlistStatus);
    }

    /**
     * Shared prefix of the action strings. For example, the prefix plus "action.LOAD" gives the
     * LOAD action.
     */
    public static String getActionPrefix()
    {
        return ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.");
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE action will use.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(final Playlist playlist,
                              final String   file)
    {
            // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an
            // error broadcast, and nothing is written.
            if ((playlist == null) ||
                (file == null) ||
                ("".equals(file)))
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file, null);
            }
            else
            {
                setStatus(PlaylistStatus.SAVING);
                // The loader wraps the playlist being saved and is kept in the field, so onDestroy
                // can see that a save is in progress.
                playlistLoader = new Playlist.PlaylistLoader(playlist);

                    if (playlistLoader == null)
                        return;

                    try
                    {
                        playlistLoader.save(this, file);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(file);
                    }
                    catch (final IOException ioe)
                    {
                        ioe.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(file, null);
                    }
            }
    }

    /**
     * Updates the field and the stored copy together, so broadcasts and readStatus report the same
     * value.
     */
    private void setStatus(final PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus)
    {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            if (settings != null)
            {
                final SharedPreferences.Editor editor = settings.edit();

                    if (editor != null)
                    {
                        editor.putString(key, playlistStatus.name());
                        // commit writes synchronously, so a readStatus call made after this
                        // returns already sees the new value.
                        editor.commit();
                    }
            }
    }

    /**
     * Reports a failure or cancellation with the current status name. The filename and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(final String file,
                                final String playlistId)
    {
        final Intent error = new Intent();

        error.setAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is set before each call, so this carries the specific reason, such as
        // ERROR_SAVING or CANCELLED_EXPANDING.
        error.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());

        if (file != null)
            error.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);

        if (playlistId != null)
            error.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        localBroadcastManager.sendBroadcast(error);
    }
    
    private void broadcastPlaylistSaved(final String file)
    {
        final Intent saved = new Intent();

        saved.setAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(saved);
    }

    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }
    
    /**
     * Each of these helpers reads the preferences again on every call instead of using the
     * in-memory field.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (((playlistStatus == PlaylistStatus.LOADING) ||
                 (playlistStatus == PlaylistStatus.EXPANDING)));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING)));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // path depends on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
            // A loader that is in the middle of saving is left alone. Only a loader that is
            // loading, or waiting to load, is marked cancelled.
            if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                ((playlistLoader.isRunning()) ||
                (playlistLoader.isPending())))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if ((playlistExpander != null) &&
                ((playlistExpander.isRunning()) ||
                 (playlistExpander.isPending())))
            {
                playlistExpander.cancel();
            }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
            if (intent != null)
            {
                final String action = intent.getAction();

                if ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.LOAD".equals(action))
                {
                    // LOADING is persisted before any work starts, so observers can see the load
                    // in progress.
                    setStatus(PlaylistStatus.LOADING);

                        // When the extra is missing, a one-day limit applies. createLoadIntent
                        // always supplies 0, which disables the limit.
                        final String file = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
                        // Default maximum age is one day.
                        final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                      86400000L);
                        Playlist playlist = null;

                        // A missing or empty filename skips loading and reports ERROR_LOADING.
                        if ((file != null) &&
                            (!(("".equals(file)))))
                        {
                            playlist = loadPlaylist(file, maxAgeMillis);

                            // Cancellation takes priority over the result. Even if a playlist was
                            // returned, the outcome is reported as CANCELLED_LOADING.
                            if (cancelled ||
                                ((playlistLoader != null) &&
                                 (playlistLoader.isCancelled())) ||
                                ((playlistExpander != null) &&
                                 (playlistExpander.isCancelled())))
                            {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(file, null);
                            }
                            else if (playlist != null)
                            {
                                if (playlist != null)
                                {
                                    final Intent loaded = new Intent();

                                    loaded.setAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The static playlist is set before the broadcast, so
                                    // receivers that call getCurrentPlaylist see the new one.
                                    currentPlaylist = playlist;
                                    loaded.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
                                    loaded.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    localBroadcastManager.sendBroadcast(loaded);
                                }
                            }
                            else
                            {
                                final Intent notLoaded = new Intent();

                                notLoaded.setAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                                notLoaded.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.STATUS", status.name());
                                notLoaded.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", file);
                                localBroadcastManager.sendBroadcast(notLoaded);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                            broadcastError(file, null);
                        }
                }
                else if ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Taking a snapshot of the static field keeps this expansion working on one
                    // playlist even if currentPlaylist is replaced during the work.
                    final Playlist playlistToExpand = currentPlaylist;

                    final String playlistId = (playlistToExpand != null ? playlistToExpand.id : null);
                    Playlist expandedPlaylist = null;

                    if (playlistToExpand == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    else
                    {
                        // The four resource ids name string arrays that are passed together to
                        // expand, which receives filenames, titles, descriptions and track types
                        // in that order.
                        final int filesPropsResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", 0);
                        final int titlesPropsResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", 0);
                        final int descriptionsPropsResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesPropsResId = intent.getIntExtra("com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        final String file = intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME");
                        // saveAfter needs the SAVE_AFTER_EXPANDING flag and a filename that is not
                        // an empty string. With a null filename the flag still passes, and
                        // savePlaylist then reports ERROR_SAVING.
                        final boolean saveAfter = ((!("".equals(file))) && (intent.getBooleanExtra("com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                        // A CANCEL received before expansion starts ends the action here, without
                        // building an expander.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            return;
                        }
                        else if (playlistToExpand != null)
                        {
                            final Resources res = getResources();

                            if (res != null)
                            {
                                // The expander starts with the source playlist's id and name. The
                                // remaining metadata is copied across before expand runs, so the
                                // built playlist keeps it.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                                                 playlistToExpand.name);

                                if (playlistExpander != null)
                                {
                                    final String[] filenames = res.getStringArray(filesPropsResId);
                                    final String[] titles = res.getStringArray(titlesPropsResId);
                                    final String[] descriptions = res.getStringArray(descriptionsPropsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesPropsResId);

                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.category = playlistToExpand.category;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.source = playlistToExpand.source;
                                    expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }

                        // Checked after expand returns, because onStartCommand or onDestroy can
                        // cancel the expander while it is working.
                        if ((playlistExpander != null) &&
                            (playlistExpander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            if (expandedPlaylist != null)
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(playlistToExpand);

                                if (expandedPlaylist != null)
                                {
                                    final Intent expanded = new Intent();

                                    expanded.setAction("com.ixlevan.usaflorida.Radio97941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                    // As with loading, the expanded playlist becomes current
                                    // before receivers are told about it.
                                    currentPlaylist = expandedPlaylist;
                                    expanded.putExtra("com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                    localBroadcastManager.sendBroadcast(expanded);
                                }

                                    // Saving comes after the EXPANDED broadcast and sends its own
                                    // PLAYLIST_SAVED or error broadcast.
                                    if (saveAfter)
                                    {
                                        savePlaylist(expandedPlaylist, file);
                                    }
                            }
                            else
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                }
                else if ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.SAVE".equals(action))
                {
                    // savePlaylist sets the status again, to SAVED or ERROR_SAVING, once it
                    // finishes.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME"));
                }
                else if ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.CANCEL".equals(action))
                {
                    // Cancelling is handled in onStartCommand().
                }
            }
    }
    
    @Override
    public int onStartCommand(final Intent intent,
                              final int    flags,
                              final int    startId)
    {
            // CANCEL is handled here on the main thread, because the worker thread may be busy
            // with the action being cancelled. Queued actions run one after another, so the CANCEL
            // intent would otherwise wait until that action ends.
            if ((intent != null) &&
                ("com.ixlevan.usaflorida.Radio97941.PlaylistManager.action.CANCEL".equals(intent.getAction())))
            {
                cancelled = true;

                    // Extra work is done in onDestroy().

                    if (playlistLoader != null)
                    {
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (playlistExpander != null)
                    {
                        playlistExpander.cancel();
                    }

                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation checks.
                stopSelf();
            }

        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }
}

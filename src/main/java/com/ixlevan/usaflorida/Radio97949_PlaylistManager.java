/*
 * Runs playlist loading, expanding and saving one request at a time on the worker thread that
 * IntentService provides, and reports each outcome through local broadcasts. A load reads a saved
 * playlist and rejects it if it is older than a maximum age. An expand rebuilds the current
 * playlist from string-array resources and can then save it. A save writes the current playlist to
 * a file. The current playlist lives in a static field that is shared by all three actions and by
 * other code in the process. Each step also writes a status to shared preferences, so other
 * components can query progress through the static helpers without holding a service instance.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio97949_PlaylistManager extends IntentService {
    
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, so it is volatile.
     * Once set, it stays true for this service instance.
     */
    private volatile boolean                     cancelled;
    /**
     * Holds whichever loader was made last. That is the load loader from loadPlaylist or the save
     * loader from savePlaylist, and onDestroy uses status to tell them apart.
     */
    private volatile Playlist.PlaylistLoader     playlistLoader;
    private volatile Playlist.PlaylistExpander   playlistExpander;
    private LocalBroadcastManager                broadcastManager;
    /**
     * Static, so it outlives a single service instance. It is replaced after a successful load,
     * after an expand, or through setLoadedPlaylist, and both EXPAND and SAVE work on it.
     */
    private static Playlist                      loadedPlaylist;
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in int arithmetic before widening to long. It
     * is the default maximum age when a LOAD intent has no age extra.
     */
    final static long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
    
    /**
     * Mirrors the last value written to preferences by setStatus. The broadcast helpers copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private static final String ACTION_LOAD     = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND   = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE     = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL   = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.action.CANCEL";
    
    public static final String ACTION_PLAYLIST_LOADED      = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED  = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED    = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED       = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR       = "com.ixlevan.usaflorida.Radio97949.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_PLAYLIST_ID   = "com.ixlevan.usaflorida.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME       = "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID    = "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID   = "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS         = "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS";
    
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String APP_PREFERENCES_NAME = "com.ixlevan.usaflorida.Radio97949.PlaylistManager";
    private static final String APP_PREFERENCE_STATUS = "STATUS";

    public Radio97949_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio97949_PlaylistManager");
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every send helper depends on this, so broadcasts can only be sent after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the save loader and is left alone. Otherwise a
        // pending or running load is marked cancelled by writing its state directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && 
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is CANCEL, which onStartCommand has already acted on.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename= intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here, which accepts a playlist of any age.
                long maxAge       = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and takes priority, so
                    // even a successfully read playlist is reported as an error with status
                    // CANCELLED_LOADING.
                    if (cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) || 
                        (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else 
                    if (playlist != null) {
                        sendLoadedBroadcast(filename, playlist);
                    } else {
                        // a broadcast is sent whether the playlist loaded or not,
                        // so the receiver knows when loading has finished.
                        sendNotLoadedBroadcast(filename);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so a later setLoadedPlaylist call cannot swap
                // the playlist in the middle of an expansion.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String loadedPlaylistId= playlistToExpand.id;
                    final int filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test. In that case savePlaylist rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding= (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // the save occurs inside if-else below, AFTER broadcast of playlist expanded.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the id and name, and the lines below copy the
                            // remaining metadata. The four resource arrays are then expanded
                            // together and built into a new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.category = playlistToExpand.category;
                                    playlistExpander.source = playlistToExpand.source;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during expand wins over any playlist it
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        // Status and the AudioService notice are set before loadedPlaylist is
                        // replaced at the broadcast below.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
        
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(Radio97949_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so a receiver that
                            // calls getLoadedPlaylist already sees the expanded playlist.
                            loadedPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving runs after the expanded broadcast, and its SAVING then SAVED or
                        // ERROR_SAVING status overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename= intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever loadedPlaylist holds now. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can flag the loader
        // and expander while the worker thread is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf(); // stops the service (and its IntentService thread)
        }
        // The cancel intent is still passed on, so onHandleIntent sees it and does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every action and broadcast name above starts with this prefix. The extra keys do not.
     */
    public static String getPrefix() {
        return "com.ixlevan.usaflorida.Radio97949.PlaylistManager."; 
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component in the app's process.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Radio97949_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = Radio97949_PlaylistManager.readStatus(context);
        return  thisStatus == PlaylistStatus.LOADING || 
                thisStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = Radio97949_PlaylistManager.readStatus(context);
        return  thisStatus == PlaylistStatus.SAVING || 
                thisStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=  
            context.getSharedPreferences(Radio97949_PlaylistManager.APP_PREFERENCES_NAME, 
                                         Context.MODE_PRIVATE);
        if (prefs != null && 
            prefs.contains(Radio97949_PlaylistManager.APP_PREFERENCE_STATUS))
        {
            status= PlaylistStatus.valueOf(
                prefs.getString(Radio97949_PlaylistManager.APP_PREFERENCE_STATUS, 
                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error.
     * Cancelled sets no status, so LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // cancelled or failed
                    ;
                    // A cancelled load sets no status here. onHandleIntent later reports
                    // CANCELLED_LOADING.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With maxAge at 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
                    // which exceeds maxAge, so the status is STALE and null is returned.
                    long age = (now - playlistLoader.timestamp);
                
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // a timestamp in the future can't be trusted:
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told only about fresh playlists that are actually
                        // returned.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }       
        }
        return playlist;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio97949_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age skips the staleness branch, so even a timestamp in the future is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio97949_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Returns early only after a successful save. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast that carries no playlist
     * id.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so onDestroy, seeing status SAVING, does not mark this
            // loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * Updates the field and the preference together, so readStatus in other components agrees with
     * the status this service puts in its broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(APP_PREFERENCE_STATUS, status);
    }
    
    private void saveStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences prefs=  
            this.getSharedPreferences(Radio97949_PlaylistManager.APP_PREFERENCES_NAME, 
                                      Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, status.name());
                // commit writes synchronously, so the new status is stored before the broadcasts
                // that follow are sent.
                editor.commit();
            }
        }
    }
    
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is published to the static field before receivers are notified, so
        // getLoadedPlaylist returns it from inside their handlers.
        loadedPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }
    
    private void sendNotLoadedBroadcast(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart by this status.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }
    
    private void sendErrorBroadcast(String filename, String loadedPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names the cause, such as CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
        // The filename and playlist id are added only when they are non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (loadedPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    
    static Playlist getLoadedPlaylist() {
        // Returns null until a load, an expand or setLoadedPlaylist has supplied a playlist in
        // this process.
        return loadedPlaylist;
    }
}

/*
 * Runs playlist work off the main thread as an IntentService. It loads a playlist from a file,
 * expands the current playlist with tracks taken from string-array resources, or saves it,
 * handling one queued intent at a time. Each step's progress is stored as a PlaylistStatus in both
 * a field and SharedPreferences, so other components can query it through the static helpers even
 * when the service is idle. Results and failures go out as local broadcasts. The static
 * currentPlaylist links the actions: a successful load or expand replaces it, and expand and save
 * read it. A cancel intent is handled on the main thread and flags the loader or expander that the
 * worker thread is using.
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

public class Radio97945_PlaylistManager  extends IntentService {
    /**
     * Actions and broadcasts use this prefix while extras use EXTRA_PREFIX, so receivers must
     * match on these constants rather than rebuild the strings.
     */
    private static final String PACKAGE_PREFIX = "com.ixlevan.usaflorida.Radio97945.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.";

    public  static final String ACTION_LOAD   = PACKAGE_PREFIX + "action.LOAD"  ;
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND" ;
    public static final String ACTION_SAVE   = PACKAGE_PREFIX + "action.SAVE"  ;
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED      = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED"      ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"  ;
    public static final String BROADCAST_PLAYLIST_EXPANDED    = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED"    ;
    public static final String BROADCAST_PLAYLIST_SAVED       = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED"        ;
    public static final String BROADCAST_ERROR                = PACKAGE_PREFIX + "broadcast.ERROR"                 ;
    public static final String EXTRA_FILENAME        = EXTRA_PREFIX + "extra.FILENAME"        ;
    public static final String EXTRA_STATUS          = EXTRA_PREFIX + "extra.STATUS"          ;
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX + "extra.FILES_RES_ID"   ;
    public static final String EXTRA_TITLES_RES_ID    = EXTRA_PREFIX + "extra.TITLES_RES_ID"  ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"  ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"   ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Preferences file holding the last status under the PREF_STATUS key. setStatus writes it and
     * readStatus reads it back.
     */
    private static final String PREFS = "com.ixlevan.usaflorida.Radio97945.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced on the worker thread after a
     * successful load or expand.
     */
    private static Playlist     currentPlaylist   = null;
    /**
     * Mirrors the last setStatus value. onDestroy reads it, and so do the status extras of the
     * not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus      status            = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader      loader;
    private volatile Playlist.PlaylistExpander    expander;
    private volatile boolean             cancelled;
    /**
     * Set in onCreate. Every broadcast helper depends on it, so it must not be used before
     * onCreate runs.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    public Radio97945_PlaylistManager() {
        super("Radio97945_PlaylistManager");
    }

   /**
    * A max age of 0 makes loadPlaylist skip the freshness check, so a load started this way
    * accepts a file of any age.
    */
   static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Radio97945_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
    * writeStatus, so valueOf maps them back.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus retVal;
        SharedPreferences prefs;
        retVal = PlaylistStatus.UNKNOWN;
        prefs = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            retVal = PlaylistStatus.valueOf (prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

   static void setCurrentPlaylist(Playlist playlist) {
        Radio97945_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status;
        status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status;
        status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while saving, since savePlaylist reuses the loader field for the
     * write. An expander is cancelled in every running or pending case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread as each intent arrives, so a cancel takes effect at once
     * instead of waiting in the queue behind the current job. super still queues the cancel
     * intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


  @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;
        long maxAgeMilliSecs = -1;

        String filename;
        Playlist playlist = null;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a playlist may be at most 24*60*60*1000 = 86,400,000
                // ms (one day) old.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  24*60*60*1000);

                // A null filename leaves the filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // if we get here then everything is fine

                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel can arrive while loadPlaylist runs. In that case the status it set,
                // even FRESH, is overwritten and no loaded broadcast is sent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // We got a playlist so send it.
                    sendPlaylistLoadedBroadcast(filename, playlist);
                } else {
                    // The broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a cancel.
                    sendPlaylistNotLoadedBroadcast(filename);
                }
            }// end if Radio97945_PlaylistManager.ACTION_LOAD.equals(action)) {}

            else if(this.ACTION_EXPAND.equals(action)) {
            setStatus (PlaylistStatus.EXPANDING);
            // Expansion always starts from the shared playlist. When there is none, the outer else
            // reports ERROR_EXPANDING with no filename or playlist id.
            playlist = this.currentPlaylist;
            if(playlist != null) {

                String playlistId = playlist.id;
                // All four ids must be supplied. The default 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId           = intent.getIntExtra(this.EXTRA_FILES_RES_ID       , 0);
                final int titlesResId          = intent.getIntExtra(this.EXTRA_TITLES_RES_ID      , 0);
                final int descriptionsResId    = intent.getIntExtra(this.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId      = intent.getIntExtra(this.EXTRA_TRACK_TYPES_RES_ID , 0);
                filename                 = intent.getStringExtra (this.EXTRA_FILENAME         );
                // A null filename passes the empty check, since "".equals(null) is false, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                   !"".equals(filename) &&
                   intent.getBooleanExtra(this.EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // all of the expansion work.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null){
                    final Resources res = getResources();
                    if(res != null) {
                         // The expander is stored in the field so that onStartCommand and
                         // onDestroy can cancel it while expand runs.
                         expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if(this.expander != null) {
                            files = res.getStringArray(filesResId)           ;
                            titles        = res.getStringArray(titlesResId)       ;
                            descriptions  = res.getStringArray(descriptionsResId) ;
                            trackTypes    = res.getStringArray(trackTypesResId)   ;

                            // The metadata must be copied from the source playlist before expand
                            // runs.
                            expander.source       = playlist.source ;
                            expander.author      = playlist.author ;
                            expander.description = playlist.description;
                            expander.category  = playlist.category ;

                            // expand returns an object whose build() produces a new playlist,
                            // which replaces the local reference.
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                       .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel takes precedence over any playlist that expand produced, so nothing is
                // broadcast or saved.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus (PlaylistStatus.EXPANDED);
                    // currentPlaylist still holds the playlist from before expansion here, because
                    // it is only replaced inside the block below.
                    AudioService.onPlaylistExpanded(this.currentPlaylist);
                    if(playlist != null) {
                        // We got a playlist so send it.
                        Intent broadcast = new Intent();
                        broadcast.setAction (this.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                        // Updated before the broadcast so that receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if(saveAfterExpanding) {
                        // Saving moves the status past EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }  else {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            }
           ///////////////// ****** Save
            else if(ACTION_SAVE.equals(action)) {
            setStatus (PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist reports ERROR_SAVING if nothing has been loaded or expanded yet, or if
            // the filename is missing.
            savePlaylist(this.currentPlaylist, filename);
        }

            else if(ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }

        }
    }


   /**
    * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
    * enough. Otherwise it returns null, and the status is STALE, NOT_FOUND or ERROR_LOADING, or
    * stays LOADING after a cancel.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist retVal = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader == null) {
            return retVal;
        }
        try {
            // The time is taken before load runs, so the time spent reading the file does not
            // count toward the playlist's age.
            long loadTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // loadPlaylist was cancelled or failed
                if (this.loader.hasFailed()) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            }
            else {
                // Example: if timestamp is 3,600,000 ms before loadTime, elapsedMS is 3,600,000.
                // With the default limit of 86,400,000 the playlist is FRESH. A timestamp later
                // than loadTime gives a negative value, which is treated as STALE unless
                // maxAgeMilliSecs <= 0.
                long elapsedMS = loadTime - loader.timestamp;
                if (maxAgeMilliSecs <= 0 || (elapsedMS >= 0 && elapsedMS <= maxAgeMilliSecs)){
                    retVal = loader.getPlaylist(this);
                    setStatus (PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(retVal);
                }
                else {
                    // The playlist is too old.
                    setStatus (PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus (PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus (PlaylistStatus.ERROR_LOADING);
        }

        return retVal;
    }

    /**
     * Sent only after loader.save returns without throwing.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction (BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * commit writes synchronously, so readStatus in any component sees the new value as soon as
     * this returns.
     */
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Saving wraps the playlist in a new loader held in the loader field. This is why onDestroy
     * skips cancelling the loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        setStatus (PlaylistStatus.SAVING);
        try{
            loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }
            loader.save(this, filename);
            setStatus (PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
           e.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The field and the stored preference are updated together, so broadcasts and readStatus
     * report the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus(PREF_STATUS,  newStatus);
    }

     private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction (BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        // Replaces the shared playlist before broadcasting, so receivers can fetch it by calling
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        broadcast.putExtra   (EXTRA_FILENAME       , filename);
        broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
         Intent broadcast = new Intent();
         broadcast.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
         broadcast.addCategory (Intent.CATEGORY_DEFAULT);
         // Lets receivers tell a stale file from a missing file, a failed read or a cancelled
         // load.
         broadcast.putExtra   (EXTRA_STATUS     , status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
     }

    /**
     * The status extra is whatever setStatus last stored, so callers set the failure status before
     * calling this. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction (BROADCAST_ERROR);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            broadcast.putExtra (EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

}

/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in the instance field and
 * in SharedPreferences, so the static helpers can query progress without a service instance. The
 * static currentPlaylist is shared with callers: the load and expand broadcasts replace it, while
 * expand and save read it. A cancel intent is acted on in onStartCommand, flagging the service and
 * cancelling the live loader or expander. Without this, the cancel would only reach onHandleIntent
 * after the running job finishes.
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

public class Radio97962_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.ixlevan.usaflorida.Radio97962.PlaylistManager.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Extra keys use a different prefix from the action and broadcast keys, so senders and
	 * receivers must use these constants rather than rebuild the names.
	 */
	private static final String EXTRA_PREFIX = "com.ixlevan.usaflorida.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Carries the status enum name on error and not-loaded broadcasts, so receivers can tell
	 * STALE, NOT_FOUND and the error and cancel states apart.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Strips the trailing dot, so the prefs file is named
	 * "com.ixlevan.usaflorida.Radio97962.PlaylistManager".
	 */
	private static final String STATUS_SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; the broadcast helpers and onDestroy read this
	 * field rather than the prefs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused for both loading and saving, so it always holds the most recent job; onStartCommand
	 * and onDestroy touch it from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored file whatever its age, whereas a load
	 * intent without this extra gets the one-day default.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio97962_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status so callers outside the service can check it; returns UNKNOWN when
	 * nothing has been written yet. The stored string always comes from status.name() in
	 * saveStatusPref.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(STATUS_SHARED_PREFS, 0);
		if( prefs != null && prefs.contains(PREF_KEY_STATUS) )
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		boolean isExpanding = getStatus( context ) == PlaylistStatus.EXPANDING;
		
		return isExpanding;
	}

	/**
	 * Because onDestroy never resets the stored status, these helpers report the last written
	 * state even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		boolean isLoadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		boolean isSavingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return isSavingOrExpanding;
	}

	public Radio97962_PlaylistManager()
	{
		super( "Radio97962_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this manager, so none of them may run before
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives; the same intent is still queued and reaches onHandleIntent, which ignores
			// it.
			if( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if( loader != null )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( expander != null )
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request, including the error path.
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );

				// defaults to one day
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				
				if( filename == null || "".equals(filename) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over a loaded playlist. By this point loadPlaylist may already
				// have set FRESH and notified AudioService. A null playlist with no cancel yields
				// a not-loaded broadcast carrying the status loadPlaylist left, such as STALE or
				// NOT_FOUND.
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if( playlist != null )
					broadcastPlaylistLoaded( playlist, filename );
				else
					broadcastPlaylistNotLoaded( filename );
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist children = null;
				// Snapshot of the shared playlist; expansion works on this parent even if
				// currentPlaylist is replaced meanwhile.
				final Playlist parent = currentPlaylist;
				if( parent != null )
				{
					final String parentPlaylistId = parent.id;
					// All four resource ids must be supplied. A missing one stays 0, which is not
					// a valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes the empty-string test. With the save flag set,
					// savePlaylist then receives null and broadcasts ERROR_SAVING after the
					// expanded broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// Checked before any resources are read, so a cancel that arrived earlier
					// costs no work.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, parent.id );
						return;
					}
					else if( parent != null )
					{
						Resources r = getResources();
						if(r != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							// Stored in the field before expanding so that a cancel from
							// onStartCommand or onDestroy can reach it mid-expansion.
							expander = new Playlist.PlaylistExpander( parent.id, parent.name );
							if( expander != null )
							{
								files = r.getStringArray( filesResId );
								titles = r.getStringArray( titlesResId );
								descriptions = r.getStringArray( descriptionsResId );
								trackTypes = r.getStringArray( trackTypesResId );

								// Children inherit the parent's author, description, category and
								// source.
								expander.author = parent.author;
								expander.description =  parent.description;
								expander.category = parent.category;
								expander.source = parent.source;

								children = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// A cancelled expander counts as cancelled even if build produced children, so
					// neither the expanded broadcast nor the save happens.
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, parentPlaylistId );
						return;
					}

					if( children != null )
					{
						// Order matters: AudioService is told about the parent before
						// broadcastPlaylistExpanded swaps currentPlaylist to the children. The
						// optional save then writes the children.
						setStatus( PlaylistStatus.EXPANDED );

						AudioService.onPlaylistExpanded( parent );
						
						broadcastPlaylistExpanded( children );
						
						if( saveAfterExpanding )
							savePlaylist( children, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, parentPlaylistId );
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither filename nor playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
				// rejects a null playlist or filename.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// already handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null for stale, missing, failed or cancelled loads, leaving the reason in status.
	 * Now is taken before loading, so age is measured from the request. Example: maxAgeMillis
	 * 86400000 and a file stamped 25 hours earlier give fileAge 90000000, which exceeds the limit,
	 * so the result is STALE and null. A timestamp in the future (negative age) is also STALE
	 * whenever maxAgeMillis is positive.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if( loader != null )
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				// A cancelled but not failed load sets no status here and returns null;
				// onHandleIntent's cancel check then reports it.
				if( !loader.isCancelled() && !loader.hasFailed() )
				{
					final long fileAge = now - loader.timestamp;

					// '0' (or any negative number) for maxAgeMillis means use whatever's there
					if( maxAgeMillis > 0 && ( fileAge < 0 || fileAge > maxAgeMillis ) )
					{
						setStatus( PlaylistStatus.STALE );

						return playlist;
					}
					else
						playlist = loader.getPlaylist( this );

					setStatus( PlaylistStatus.FRESH );
					
					// AudioService hears of the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded( playlist );
				}
				else if( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		// Replaces the load loader in the shared field; onDestroy leaves it running while status
		// is SAVING.
		loader = new Playlist.PlaylistLoader( playlist );
		
		if( loader == null )
			return;

		try
		{
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( filename );
		}
		catch( IOException e )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			e.printStackTrace();
			broadcastError( filename, null );
		}
	}

	/**
	 * Updates the field and the prefs together. commit writes synchronously, so a getStatus call
	 * made right after returns the new value.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatusPref( PREF_KEY_STATUS, status );
	}
	
	private void saveStatusPref( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( STATUS_SHARED_PREFS, 0 );
		if( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null )
			{
				prefsEditor.putString( key, status.name() );
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded( Playlist playlist, String filename )
	{
		if( playlist == null )
			return;
		
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Published before sending so receivers calling getCurrentPlaylist see the newly loaded
		// playlist.
		currentPlaylist = playlist;
		
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastPlaylistNotLoaded( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILENAME, filename );
		
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastPlaylistExpanded( Playlist playlist )
	{
		if( playlist == null )
			return;

		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		
		currentPlaylist = playlist;

		intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The status extra is always present; filename and playlist id are added only when non-null.
	 */
	private void broadcastError( String filename, String parentPlaylistId )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if( parentPlaylistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, parentPlaylistId );
		broadcastManager.sendBroadcast( intent );
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is not cancelled when the service stops; a pending or running load
		// is. The expander is cancelled whenever it is pending or running.
		if( status != PlaylistStatus.SAVING && loader != null )
		{
			if( loader.isPending() ||
			    loader.isRunning() )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if( expander != null )
		{
			if( expander.isPending() ||
			    expander.isRunning() )
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}
}

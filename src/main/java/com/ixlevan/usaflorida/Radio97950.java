/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track downloads through a bound AudioCacheService. A playlist
 * that is not expandable is built at once from resource arrays. An expandable one is loaded,
 * expanded and saved by Radio97950_PlaylistManager, and its results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers three receivers, and
 * onStop undoes each of these steps; playback changes reach the controls through
 * AudioServiceReceiver and a once-a-second progress loop. The playlist, audioService and
 * audioCacheService fields are shared by the list callbacks, the receivers, the track-info dialogs
 * and CacheSyncTask, and many paths check them for null because the binds complete asynchronously.
 */
package com.ixlevan.usaflorida;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * A row tap comes in through onItemClick and plays the track, and a long press comes in through
 * onCreateItemContextMenu, which builds the per-track menu that onContextItemSelected later
 * handles.
 */
public class Radio97950 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	//////////////////////////////////////////////////////////////////////////////////////

	private Playlist playlist;
	/**
	 * CacheSyncTask.onPostExecute also reads this view to redraw rows. playTrack and the service
	 * connections cast its adapter to PlaylistAdapter, so the adapter that refreshList installs
	 * must keep that type.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Kept by onCreateOptionsMenu only for expandable playlists and null otherwise; while it is
	 * null, showRefreshAction records the request in startProgressWhenReady instead of expanding
	 * the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
	 * no request. refreshList or onServiceConnected consumes it, whichever first sees both a
	 * playlist and a connected service, and that method resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu acts on
	 * it, and it survives recreation through the saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set only for an expandable playlist; when false, onCreateOptionsMenu removes the refresh
	 * item from the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True on a fresh launch that did not come from the notification; track 0 is then played once,
	 * when no autoPlayTrack was given and the service is stopped, or is paused on another
	 * playlist.
	 */
	private boolean autoPlayPending;

	//////////////////////////////////////////////////////////////////////////////////////

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested marks a bind still
	 * in flight, so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the boolean returned by bindService, so it is true once the bind was accepted, before
	 * cacheConnection has delivered the service.
	 */
	private boolean cacheBound;
	private boolean bindRequested = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with no_track
	 * to decide whether a stop or a new now-playing text blanks the title.
	 */
	private String statusText;

	//////////////////////////////////////////////////////////////////////////////////////

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheLoadState cacheLoadState;
	/**
	 * At most one sync task is kept: each STATE_CHANGED broadcast cancels the previous task before
	 * starting a new one, and onStop cancels it as well.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Created in onCreate, before onStart registers the three receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;

	//////////////////////////////////////////////////////////////////////////////////////

	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate fills in StationNames' default id; the station's name is used as the
	 * share text when no track text can be built.
	 */
	int stationId = -1;
	private int toolbarColor;
	/**
	 * The pair carries a sound request across the write-settings screen and the permission dialog:
	 * the code is 1 for ringtone, 2 for notification or 3 for alarm, and the action is the
	 * playlist position. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionAction = -1;

	//////////////////////////////////////////////////////////////////////////////////////

	private Toast toast = null;
	/**
	 * Created while the activity is built on the main thread, so runnables posted here from lookup
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	//////////////////////////////////////////////////////////////////////////////////////

	private static boolean needToolbar = true;
	/**
	 * Replaced by applyToolbarColors with the toolbar theme's text color; the play, pause and stop
	 * icons and the title and time views are tinted with it.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarActiveColor = 0xDFFFFFFF;

	//////////////////////////////////////////////////////////////////////////////////////

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean playlistExpandable;
	private boolean shareVisible = true;
	/**
	 * Flipped by the blinker runnable on each tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	//////////////////////////////////////////////////////////////////////////////////////

	private static final int MENU_SET_TRACK_AS_RINGTONE = 1;
	private static final int MENU_SET_TRACK_AS_NOTIFICATION = 2;
	private static final int MENU_SET_TRACK_AS_ALARM = 3;
	private static final int MENU_SHARE_TRACK = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_NOW = 11;
	private static final int MENU_DOWNLOAD_ASYNC = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CHANGE_TRACK = 14;
	private static final int MENU_PLAY_TRACK = 15;
	private static final int MENU_PAUSE_PLAYBACK = 16;
	private static final int MENU_STOP_PLAYBACK = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Managed dialog ids: DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts
	 * the lookup, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isParentReachable( )
	{
		return navigationHelper.isReachable( this, "material" );
	}

	@Override
	protected String getActivityTitleForAnalytics( )
	{
		return getString( R.string.Radio97950_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics( )
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity( )
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray( )
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	private static String getEventName( )
	{
		// Lower-cases "Radio" and appends the suffix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStart( )
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );     // use same as podcasts

		// if audio service is not yet active, start it, but don't play anything yet
		if ( !serviceBound && !bindRequested )
		{
			// Set before bindService so that a second onStart before the connection arrives does
			// not bind again.
			bindRequested = true;
			Intent playIntent = new Intent( "com.ixlevan.usaflorida.audio.action.START", null, this, AudioService.class );
			playIntent.putExtra( "com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3 );
			// BIND_AUTO_CREATE creates the service if needed; the service object arrives later in
			// playerConnection.onServiceConnected, which sets audioService and serviceBound.
			bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Bound on its own connection; cacheConnection loads the cache entries and hands the
		// service to the list adapter.
		if ( !cacheBound )
			cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so every start pairs with one stop and nothing is
		// registered twice.
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixlevan.usaflorida.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ixlevan.usaflorida.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ixlevan.usaflorida.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ixlevan.usaflorida.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
				broadcastManager.registerReceiver( audioReceiver, filter );
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.ixlevan.usaflorida.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// Does anything here only when audioService is already set, which can carry over from an
		// earlier bind because onStop does not clear it; otherwise onServiceConnected makes the
		// same call.
		syncPlaybackUi();

	} //  onStart()

	@Override
	public void onStop( )
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it, so two writes of the same file are not started together.
		if ( playlistExpandable && !Radio97950_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		// Unbinding when only bindRequested is set covers a stop that comes before the connection
		// was delivered.
		if ( serviceBound || bindRequested )
		{
			unbindService( playerConnection );
			serviceBound = false;
			bindRequested = false;
		}

		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// The progress loop and the blinking stop; onServiceConnected starts them again.
		if ( blinker != null )
			blinker.stop();
		if ( currentTimeView != null )
		{
			currentTimeView.removeCallbacks( progressUpdater );
			currentTimeView.setVisibility( View.VISIBLE );
		}

		// Clearing these references makes setTrackTitle look the title view up again; seekBar is
		// reassigned only in the Stopped branch of AudioServiceReceiver.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a menu rebuilt later does not show refresh
		// progress for an expansion started before the stop.
		hideRefreshAction();
	}

	@Override
	public void onDestroy( )
	{
		// Stops a running metadata lookup and drops the item being looked up before the activity
		// is torn down.
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart( )
	{
		super.onRestart();

		// On return to the activity an expandable playlist follows the manager's status: EXPANDED
		// runs expandPlaylist and returns, SAVED reloads the saved file with a maximum age of
		// 86400000 ms (one day), and any other status does nothing.
		if ( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Radio97950_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
		}
	}

	@Override
	public void onBackPressed( )
	{
		super.onBackPressed();
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isToolbarEnabled( )
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor( )
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady( int statusBarColor, int iconColor )
	{
		// A statusBarColor of -1 means no color was given, so the controls keep their background
		// and only the icon colors are applied.
		if ( statusBarColor != -1 )
		{
			toolbarColor = statusBarColor;
			LinearLayout controls = ( LinearLayout )findViewById( R.id.music_controls );
			if ( controls != null )
				controls.setBackgroundColor( toolbarColor );
		}

		applyToolbarColors( iconColor );
	}

	@Override
	protected void setContentView( )
	{
		setContentView( R.layout.audio_main );
	}

	@SuppressWarnings( "deprecation" )
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio97950_activity_title );

		ViewStub vs = ( ViewStub )findViewById( R.id.music_controls );
		if ( vs != null )
		{
			// The stub is replaced by the radio_controls layout; if inflation yields nothing, the
			// stub is hidden.
			vs.setLayoutResource( R.layout.radio_controls );
			// With View.NO_ID the inflated root keeps the id from its own layout.
			vs.setInflatedId( View.NO_ID );
			View controls = vs.inflate();
			if ( controls == null )
				vs.setVisibility( View.GONE );
		}

		// Each button is looked up once and given this activity as listener; onClick then
		// dispatches on the view id.
		if ( playButton == null )
			playButton = ( ImageButton )findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		if ( stopButton == null )
			stopButton = ( ImageButton )findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener( this );

		recyclerView = ( RecyclerView )findViewById( R.id.recycler );
		// recyclerView is used without a null check here and in later methods, so the layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( stationId == -1 )
			stationId = StationNames.getDefaultId( this );

		boolean needTrackInfo = false;

		// Restores the dialog state and status text after recreation. A saved pendingItem means a
		// lookup was running, which also sets needTrackInfo and makes the playlist load below use
		// max age 0.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			needTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null )
				needTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if ( intent != null )
		{
			// AutoPlayTrack is honoured only on a fresh start; after recreation it stays -1, so a
			// rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}

		// A launch from the notification never sets autoPlayPending, so the track playing in the
		// service is not replaced.
		autoPlayPending = ( savedInstanceState == null && !fromNotification );

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new load is started here.
		if ( !Radio97950_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio97950_track_types, R.array.Radio97950_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Passes max age 0 instead of 86400000 ms (one day) while track info is showing or
				// being fetched.
				loadPlaylist( !showingTrackInfo && !needTrackInfo ? 86400000L : 0 );
			}
			else
			{
				// A playlist that is not expandable is built at once from the four resource arrays
				// and shown without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.path = "Radio97950/radio_playlist_35";
				Playlist.PlaylistExpander loaded = builder.addTracks( this, R.array.Radio97950_track_files, R.array.Radio97950_track_titles, R.array.Radio97950_track_descriptions, R.array.Radio97950_track_types );
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandable flag is worked out again; after recreation it was
			// restored from the bundle. An expansion still running gets its refresh progress shown
			// again.
			if ( savedInstanceState == null )
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Radio97950_track_types, R.array.Radio97950_track_files );
			if ( Radio97950_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}

		// we use the volume buttons to control our volume
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

		Display display = (( WindowManager )getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColors take the icon color from the toolbar theme.
		applyToolbarColors( -1 );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );

		// When shareVisible is set, the share item is forced onto the toolbar with its share icon;
		// otherwise it is removed from the menu.
		if ( shareVisible )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
			menu.removeItem( R.id.share );

		// The refresh item is kept only for expandable playlists; if progress was requested before
		// the menu existed, it is shown now and the request is cleared.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		switch ( item.getItemId() )
		{
			// Shows the no_current_track toast whatever is playing.
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is stored first so restoreListPosition, which refreshList
				// calls, can return to it once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String text = "";
				// The share text is built in order of preference: the service's now-playing text
				// plus a remote item's uri, then the playlist's current item, then the station
				// name. For example a title "News" on a remote item gives listening_to filled with
				// "News", then a space and the uri.
				if ( audioService != null && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title; the uri can still be
					// shared on its own.
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
						text = getString( R.string.listening_to, title );

					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( text.length() > 0 )
							text = text + " ";
						text = text + currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					text = getNowPlayingText( playlist.getCurrentItem() );
				}

				// Both fallbacks can yield an empty string, and then the station name is wrapped
				// in listening_to instead.
				if ( text.length() == 0 )
					text = getString( R.string.listening_to, StationNames.getName( this, stationId ) );

				Intent intent = new Intent( android.content.Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
				startActivity( intent );
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}

			case R.id.stop:
			{
				// Sent as a start command carrying the service's own stop action; without a
				// connected service the item is still reported as handled but does nothing.
				if ( audioService != null )
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected( item );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			switch ( view.getId() )
			{
				case R.id.play:
				{
					if ( audioService != null )
					{
						// The playlist is handed to the service before the play command, which
						// carries the playlist's current index, or 0 when there is no playlist.
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;

						Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
						intent.putExtra( "com.ixlevan.usaflorida.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
						intent.putExtra( "com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3 );
						startService( intent );

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if ( audioService != null )
					{
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				}

				case R.id.stop:
				{
					if ( audioService != null )
					{
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				}

				case R.id.prev:
				{
					// While the service holds this playlist, it moves to the previous track;
					// otherwise only the playlist's current index moves and the rows are redrawn,
					// with nothing played.
					if ( isPlaybackActive() )
					{
						Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					else if ( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					break;
				}

				case R.id.next:
				{
					if ( isPlaybackActive() )
					{
						Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					else if ( playlist != null )
					{
						playlist.next( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					break;
				}

				case R.id.indicator_shuffle:
				{
					// Without a playlist the current mode comes from getPlaylistMode, and each tap
					// toggles between SEQUENTIAL and SHUFFLE with a toast.
					Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
					if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
						setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
					else
						setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
					break;
				}

				case R.id.indicator_repeat:
				{
					// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
					// to OFF, toasting the new mode; without a playlist the cycle starts from OFF.
					switch ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF )
					{
						case ALL_TRACKS:
						{
							setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
							break;
						}

						case OFF:
						{
							setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
							break;
						}

						default:
							break;
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// onCreateItemContextMenu adds each entry with the action as group id and the playlist position
		// as item id. The group drives the switch and the id selects the track.
		int position = menuItem.getItemId();
		// Items added by onCreateItemContextMenu carry a playlist position; an id of -1 is passed
		// to the base class.
		if ( position != -1 )
		{
			Intent intent = null;

			switch ( menuItem.getGroupId() )
			{

				case MENU_TRACK_INFO:
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( position );
						if ( item != null )
						{
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to start the lookup.
							pendingItem = item;
							showDialog( DIALOG_GET_TRACK_INFO );
						}
					}

					break;
				}

				case MENU_SET_TRACK_AS_RINGTONE:
				{
					if ( ringtoneAllowed )
					{
						// Without the right to write system settings, the request goes through
						// requestWriteSettingsPermission, and the code and position wait in the
						// pending fields until onActivityResult.
						if ( canWriteSettings() )
							requestSetSound( 1, position );
						else
							requestWriteSettingsPermission( 1, position );
					}
					break;
				}

				case MENU_SET_TRACK_AS_NOTIFICATION:
				{
					if ( notificationAllowed )
					{
						if ( canWriteSettings() )
							requestSetSound( 2, position );
						else
							requestWriteSettingsPermission( 2, position );
					}
					break;
				}

				case MENU_SET_TRACK_AS_ALARM:
				{
					if ( alarmAllowed )
					{
						if ( canWriteSettings() )
							requestSetSound( 3, position );
						else
							requestWriteSettingsPermission( 3, position );
					}
					break;
				}

				case MENU_SHARE_TRACK:
				{
					if ( shareAllowed )
					{
						if ( playlist != null )
						{
							AudioItem item = playlist.getItem( position );
							if ( item != null )
							{
								String text = getNowPlayingText( item );
								// getNowPlayingText returns an empty string for an item with
								// neither title nor uri, and then the station name is shared.
								if ( text.length() == 0 )
									text = getString( R.string.listening_to, StationNames.getName( this, stationId ) );
								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, text );
							}
							else
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
						else
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

						if ( intent != null )
							startActivity( intent );
					}
					break;
				}

				case MENU_DOWNLOAD_ASYNC:
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( position );
						// Only remote items that are not live streams are downloaded. With the
						// cache service bound the call is direct; otherwise a DOWNLOAD command
						// with autoplay false starts the service.
						if ( item != null && item.isRemote() && !item.type.isLiveStream() )
						{
							if ( audioCacheService != null )
								audioCacheService.download( item.uri );
							else
							{
								intent = new Intent( "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.ixlevan.usaflorida.extra.FROM_URI", item.uri );
								intent.putExtra( "com.ixlevan.usaflorida.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;
				}

				case MENU_DOWNLOAD_NOW:
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( position );
						if ( item != null && item.isRemote() && !item.type.isLiveStream() )
						{
							// Both PendingIntents get fresh request codes from IdGenerator, so the
							// system keeps them apart from earlier ones built for other tracks
							// instead of matching them as the same PendingIntent.
							int taskId = IdGenerator.next();
							Playlist p = playlist;
							String title = item.title;
							Intent serviceIntent = new Intent( "com.ixlevan.usaflorida.audio.action.PLAY", null, this, AudioService.class );
							serviceIntent.putExtra( "com.ixlevan.usaflorida.extra.TRACK_INDEX", position );
							serviceIntent.putExtra( "com.ixlevan.usaflorida.extra.PLAYER_TYPE", 3 );
							if ( p != null )
								serviceIntent.putExtra( "com.ixlevan.usaflorida.extra.PLAYLIST_ID", p.id );
							serviceIntent.putExtra( "com.ixlevan.usaflorida.extra.PLAYLIST_MANAGER_PREFIX", Radio97950_PlaylistManager.getPrefix() );

							if ( title != null && !title.isEmpty() )
								serviceIntent.putExtra( "com.ixlevan.usaflorida.extra.TITLE", title );

							// The play intent also carries a PendingIntent that starts the
							// manager's load of Radio97950_playlist.json, next to the playlist id
							// and manager prefix.
							Intent managerIntent = Radio97950_PlaylistManager.createLoadIntent( this, "Radio97950_playlist.json" );
							serviceIntent.putExtra( "com.ixlevan.usaflorida.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), managerIntent, 0 ) );
							PendingIntent playIntent = PendingIntent.getService( this, taskId, serviceIntent, 0 );

							if ( playIntent != null )
							{
								// The download is started with autoplay on and the play
								// PendingIntent attached, directly or through a DOWNLOAD command
								// when the cache service is not bound.
								if ( audioCacheService != null )
									audioCacheService.startDownload( item.uri, false, true, playIntent );
								else
								{
									intent = new Intent( "com.ixlevan.usaflorida.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.ixlevan.usaflorida.extra.FROM_URI", item.uri );
									intent.putExtra( "com.ixlevan.usaflorida.extra.AUTOPLAY", true );
									intent.putExtra( "com.ixlevan.usaflorida.extra.AUTOPLAY_INTENT", playIntent );
									startService( intent );
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
					break;
				}

				case MENU_CANCEL_DOWNLOAD:
				{
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem item = playlist.getItem( position );
						if ( item != null )
							audioCacheService.cancelDownload( item.uri );
					}
					break;
				}

				case MENU_RESET_POSITION:
				{
					boolean changed = false;

					if ( audioService != null && playlist != null )
					{
						// When the row is the service's current track in the same playlist, the
						// player itself is reset; in either branch the cached int entry for that
						// uri is set to 0, when the cache service is bound, and the rows are
						// redrawn.
						if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							audioService.reset();
							if ( audioCacheService != null )
								audioCacheService.setEntryInt( playlist.getUri( position ), 0 );
							changed = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setEntryInt( playlist.getUri( position ), 0 );
							changed = true;
						}

						if ( changed )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case MENU_CHANGE_TRACK:
				case MENU_PLAY_TRACK:
				{
					playTrack( position );

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_PAUSE_PLAYBACK:
				{
					if ( audioService != null && playlist != null )
					{
						boolean sameTrack = playlist.isSameAs( audioService.getPlaylist() );
						// Pause and stop act only on the row that is the service's current track
						// in this same playlist; any other row is ignored.
						if ( sameTrack && playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );

							intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				}

				case MENU_STOP_PLAYBACK:
				{
					if ( audioService != null && playlist != null )
					{
						boolean sameTrack = playlist.isSameAs( audioService.getPlaylist() );
						if ( sameTrack && playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay( false );

							intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				}

				case MENU_DELETE_DOWNLOAD:
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( position );
						if ( item != null )
						{
							// Mirrors the download case: a direct call when the cache service is
							// bound, otherwise a DELETE command naming the uri.
							if ( audioCacheService != null )
								audioCacheService.deleteEntry( item.uri );
							else
							{
								intent = new Intent( "com.ixlevan.usaflorida.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.ixlevan.usaflorida.extra.FROM_URI", item.uri );
								startService( intent );
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected( menuItem );
			}

			// Every matched group consumes the selection, even when its checks made it do nothing.
			return true;
		}

		return super.onContextItemSelected( menuItem );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				int titleResId = R.string.track_info_dialog_title;
				LayoutInflater factory = LayoutInflater.from( this );
				final View customView = factory.inflate( R.layout.audio_track_info, null );
				// Kept so onPrepareDialog can fill the same view each time the dialog is shown and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = customView;

				dialog = new android.support.v7.app.AlertDialog.Builder( this ).setTitle( titleResId ).setView( customView ).setPositiveButton( android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface di, int whichButton )
							{
								// OK and cancel both clear showingTrackInfo, so a recreated
								// activity does not reopen the dialog.
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface di )
					{
						showingTrackInfo = false;
					}
				}
				).create();
				break;
			}

			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog( this );
				dialog = dlg;
				dlg.setMessage( getString( R.string.getting_track_info ) );
				dlg.setIndeterminate( true );
				dlg.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface di )
					{
						// Cancelling stops the lookup and removes the dialog so the next request
						// builds a fresh one; with no task running, the dialog just closes.
						if ( infoTask != null )
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							removeDialog( DIALOG_GET_TRACK_INFO );
						}
					}
				} );
				break;
			}

			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		if ( id == DIALOG_TRACK_INFO )
		{
			// Nothing is filled unless showingTrackInfo is set, and each optional field shows its
			// heading, line and text only when non-empty, while null or empty hides all three.
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView textView;
				View heading;
				View line;

				textView = ( TextView )trackInfoView.findViewById( R.id.title_text );
				if ( textView != null )
					textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

				heading = trackInfoView.findViewById( R.id.artist_heading );
				line = trackInfoView.findViewById( R.id.artist_line );
				textView = ( TextView )trackInfoView.findViewById( R.id.artist_text );
				// The same visible-or-gone pattern follows for album, year, shoutcast and
				// description.
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				textView = ( TextView )trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				textView = ( TextView )trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				textView = ( TextView )trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// Posted so the scroll runs after layout, when the text has a height;
							// trackInfoScrollY comes from the saved state, or is 0 for a new
							// result.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == DIALOG_GET_TRACK_INFO )
		{
			final AudioItem item = this.pendingItem;
			if ( item != null )
			{
				// Live streams are queried through StreamInfoTask, asset items through
				// AssetMetadataTask on their file descriptor, and all other items through
				// StreamMetadataTask; each result comes back through a listener holding the
				// activity and the item.
				if ( item.type.isLiveStream() )
				{
					// A live stream whose URL equals lastBadUrl is not queried again and shows
					// empty info.
					boolean needTrackInfo = isNewHtml( item.uri );

					if ( needTrackInfo )
					{
						pendingItem = item;
						infoTask = new StreamInfoTask( new Radio97950StreamInfoListener( this, item ) );
						( ( StreamInfoTask )infoTask ).execute( item.uri );
					}
					else
					{
						TrackInfo2 info = TrackInfo2.empty();
						showTrackInfo( item, info );
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback listener = new Radio97950TrackInfoCallback( this, item );

					// isAsset items are read from the APK assets; any other non-live item is
					// handed to StreamMetadataTask by its uri.
					if ( item.isAsset() )
					{
						infoTask = new AssetMetadataTask( listener );
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset inside a playlist folder is opened as folder/uri; for
							// example folder "music" and uri "a.mp3" give "music/a.mp3".
							if ( folder != null && !"".equals( folder ) )
								uri = folder + "/" + uri;

							AssetFileDescriptor afd = getAssets().openFd( uri );
							( ( AssetMetadataTask )infoTask ).execute( afd );
						}
						catch ( IOException e )
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							// If the asset cannot be opened, the progress dialog is swapped for
							// the info dialog showing only the item's title and description.
							if ( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog( DIALOG_GET_TRACK_INFO );
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog( DIALOG_TRACK_INFO );
									}
								} );
							}
						}
					}
					else
					{
						// Non-asset items that are not live streams are passed to
						// StreamMetadataTask by uri.
						infoTask = new StreamMetadataTask( listener );
						( ( StreamMetadataTask )infoTask ).execute( item.uri );
					}
				}
			}
			else
			{
				// With no item to look up, the removal is posted so it runs after the current show
				// has finished, and a toast says that no track info could be had.
				if ( handler != null )
				{
					handler.post( new Radio97950ErrorRunnable( this ) );
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	void showTrackInfo( final AudioItem item, final TrackInfo2 info )
	{
		// Clearing infoTask and pendingItem first means the lookup is no longer pending, so
		// onSaveInstanceState stops saving it.
		infoTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			// The dialog swap is posted to the main-thread handler, so it runs on the UI thread
			// whichever thread calls showTrackInfo.
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_GET_TRACK_INFO );
					setTrackInfo( item, info );
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );

					isNewHtml( item.uri );
				}
			} );
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void setTrackInfo( AudioItem item, TrackInfo2 info )
	{
		String shoutcast;

		// The empty case is detected with == against TrackInfo2.empty(), so only the very object
		// that call returns counts as no info.
		if ( info != null && info != TrackInfo2.empty() )
		{
			String EOL = System.getProperty( "line.separator" );

			// For example, title "Morning" with song "Live" gives "Morning", a blank line,
			// then "Live".
			if ( info.getSongTitle().length() > 0 )
				trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			// This gives five lines: online status, current and unique listeners, peak listeners,
			// max listeners and bitrate.
			shoutcast = getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + EOL +
					getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + EOL +
					getString( R.string.metadata_peak_listeners, info.peakListeners ) + EOL +
					getString( R.string.metadata_max_listeners, info.maxListeners ) + EOL +
					getString( R.string.metadata_bitrate, info.bitrate );
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
		// results set through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	//  list callbacks

	@Override
	public final void onItemClick( int position )
	{
		// A negative position, such as RecyclerView's -1 for no position, is ignored.
		if ( position < 0 )
			return;

		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu contextMenu, int position )
	{
		AudioItem item;

		// Entries are added only for a valid index. The track-info entry needs an item, but the
		// sound and share entries depend only on their flags, and the ringtone entry also needs a
		// phone radio.
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			item = playlist.getItem( position );
			if ( item != null )
			{
				contextMenu.setHeaderTitle( item.title );
				contextMenu.add( MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			}
			else
				contextMenu.setHeaderTitle( R.string.audio_context_menu_title );

			// isPhoneSupported is checked only for the ringtone entry.
			if ( ringtoneAllowed && isPhoneSupported() )
				contextMenu.add( MENU_SET_TRACK_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			if ( notificationAllowed )
				contextMenu.add( MENU_SET_TRACK_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmAllowed )
				contextMenu.add( MENU_SET_TRACK_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
			if ( shareAllowed )
				contextMenu.add( MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share );
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void savePlaylist( )
	{
		Intent intent = new Intent( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.action.SAVE", null, this, Radio97950_PlaylistManager.class );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97950_playlist.json" );
		// The playlist reaches the manager through its static setCurrentPlaylist, not the intent,
		// so it must be set before startService; the intent carries only the file name.
		Radio97950_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private static final int REQUEST_WRITE_MEDIA_SETTINGS = 50;

	private SharedPreferences getPlaylistPreferences( )
	{
		// Preference file in which setRepeatMode and setPlaylistMode store REPEAT_MODE and
		// PLAYLIST_MODE by enum name.
		return getSharedPreferences( "com.ixlevan.usaflorida.AudioActivity", MODE_PRIVATE );
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		// Updates the service, the local playlist and the stored preference, then toasts the
		// message if one is given; menu calls pass null and show no toast.
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPlaylistPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		// The activity's playlist and the service's can be different objects, so the mode is set
		// on each.
		if ( playlist != null )
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist;
		if ( audioService != null )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		// commit below writes the preference synchronously on the calling thread.
		if ( servicePlaylist != null )
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getPlaylistPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// The position comes from pendingPermissionAction, and the request code picks the ringtone
		// type.
		int action = pendingPermissionAction;

		switch ( requestCode )
		{
			case 1:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setTrackAs( action, 1 );
				break;
			}

			case 2:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setTrackAs( action, 2 );
				break;
			}

			case 3:
			{
				// Request code 3 maps to type 4, as in requestSetSound, because
				// getRingtoneTypeName names the alarm type 4.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setTrackAs( action, 4 );
				break;
			}

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

		// Both pending fields are cleared for every request code, granted or not, so a later
		// result cannot reuse them.
		pendingRequestCode = pendingPermissionAction = -1;
	}

	private boolean canWriteSettings( )
	{
		// Before API 23 writing system settings needs no runtime grant; from 23 on,
		// Settings.System.canWrite reports it.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite( this );
	}

	private void requestWriteSettingsPermission( final int requestCode, final int action )
	{
		// The code and position are kept here because the answer comes back later, through
		// onActivityResult.
		pendingRequestCode = requestCode;
		pendingPermissionAction = action;

		final String permissionMessage = getString( R.string.write_settings_permission_request );

		final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingRequestCode = pendingPermissionAction = -1;
			}
		};

		DialogInterface.OnClickListener odcl1 = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The package: uri opens the write-settings page for this app, and its
						// result comes back with REQUEST_WRITE_MEDIA_SETTINGS.
						intent.setData( Uri.parse( "package:com.ixlevan.usaflorida" ) );
						startActivityForResult( intent, REQUEST_WRITE_MEDIA_SETTINGS );
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = pendingPermissionAction = -1;
						break;
					}

					default:
					{
						pendingRequestCode = pendingPermissionAction = -1;
						break;
					}
				}
			}
		};

		showConfirmDialog( permissionMessage, odcl1, ocl );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == REQUEST_WRITE_MEDIA_SETTINGS )
		{
			// If the right was granted on the settings screen, the pending request goes on to the
			// storage check in requestSetSound; otherwise it is dropped.
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingPermissionAction != -1 )
					requestSetSound( pendingRequestCode, pendingPermissionAction );
			}
			else
			{
				pendingRequestCode = pendingPermissionAction = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	private void requestSetSound( int requestCode, int action )
	{
		// Second gate after write settings: WRITE_EXTERNAL_STORAGE. The code is passed as the
		// permission request code so onRequestPermissionsResult can map it back to a ringtone
		// type.
		pendingRequestCode = requestCode;
		pendingPermissionAction = action;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			// If Android suggests a rationale, a confirm dialog explains it first; its OK button
			// asks for the permission and any other answer clears the pending fields.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				final String permissionMessage = getString( R.string.file_save_permission_request );

				final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = pendingPermissionAction = -1;
					}
				};

				DialogInterface.OnClickListener odcl = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads pendingRequestCode because this listener runs later, after
								// the dialog, when the field still holds the code.
								ActivityCompat.requestPermissions( Radio97950.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = pendingPermissionAction = -1;
								break;
							}
							default:
							{
								pendingRequestCode = pendingPermissionAction = -1;
								break;
							}
						}
					}
				};

				showConfirmDialog( permissionMessage, odcl, ocl );
			}
			else
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
		}
		else
		{
			// With storage already granted the sound is set at once, using the same 1, 2, 3 to 1,
			// 2, 4 mapping as onRequestPermissionsResult.
			switch ( requestCode )
			{
				case 1:
				{
					setTrackAs( action, 1 );
					break;
				}

				case 2:
				{
					setTrackAs( action, 2 );
					break;
				}

				case 3:
				{
					setTrackAs( action, 4 );
					break;
				}

				default:
					break;
			}

			pendingRequestCode = pendingPermissionAction = -1;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one listener, which tells them apart by its which argument; the
		// cancel listener covers back and outside taps.
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			// A single Toast is reused, so a new message replaces the text on screen instead of
			// queueing another toast.
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask< Object, Void, Boolean >
	{
		/**
		 * The caller assigns activity before execute; onPreExecute then copies the playlist and
		 * both services on the UI thread, and the background loop works only on those copies.
		 */
		Radio97950 activity;
		Playlist playlist;
		AudioService audioService;
		AudioCacheService audioCacheService;

		@Override
		protected void onPreExecute( )
		{
			// Snapshots taken here stay fixed for this run even if the activity swaps its playlist
			// or loses a service meanwhile.
			playlist = activity.playlist;
			audioService = activity.audioService;
			audioCacheService = activity.audioCacheService;
		}

		@Override
		protected Boolean doInBackground( Object... params )
		{
			boolean changed = false;

			// This runs on a worker thread and uses the references copied from the activity in
			// onPreExecute. activity must be set before execute(), because it is used without a
			// null check.
			if ( playlist != null && audioCacheService != null )
			{
				// Read once per run; queued downloads are resumed only when it allows downloading.
				boolean allowDownloading = NetworkState.isDownloadAllowed();

				if ( audioService != null )
				{
					// When the service holds another playlist, currentItem is AudioItem.empty()
					// and sameTrack is false, so the current-item branch below is skipped.
					boolean sameTrack = playlist.isSameAs( audioService.getPlaylist() );
					AudioItem currentItem = sameTrack ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// The loop stops early once the task is cancelled, for example by a newer
					// STATE_CHANGED broadcast.
					for ( int index = 0; index < count && !isCancelled(); index++ )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null )
						{
							String localUri = item.uri;
							boolean isCurrent = item.isSameAs( currentItem );

							if ( audioCacheService.isLoaded( localUri ) )
							{
								CacheItem cacheItem = audioCacheService.getCacheItem( localUri );

								// drop a pinned entry whose file is gone
								if ( cacheItem.pinned )
								{
									// The pin is dropped when the file is missing from the cache.
									if ( !activity.isCached( cacheItem.fileName ) )
									{
										audioCacheService.setEntryFlag( localUri, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A downloaded entry becomes pinned if its file exists, and
									// otherwise falls back to NONE. Both count as a change, so the
									// list redraws.
									if ( activity.isCached( cacheItem.fileName ) )
										audioCacheService.setEntryFlag( localUri, true );
									else
										audioCacheService.setStatus( localUri, CacheItem.CacheState.NONE );
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// resume a queued download
								if ( allowDownloading && state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isRemote() && !item.type.isLiveStream() )
										audioCacheService.download( item.uri );
								}

								// clear leftover playing states
								else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !sameTrack || !isCurrent ) )
								{
									audioCacheService.setStatus( localUri, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}

							// For the item the service is playing, the cache state is rewritten
							// from the service: STREAMING or PLAYING while playing, PAUSED while
							// paused; in any other state it is left as it is.
							if ( sameTrack && isCurrent )
							{
								// reset the status of the current cache item
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
										audioCacheService.setStatus( localUri, CacheItem.CacheState.STREAMING );
									else
										audioCacheService.setStatus( localUri, CacheItem.CacheState.PLAYING );
									changed = true;
								}
								else if ( audioService.isPaused() )
								{
									audioCacheService.setStatus( localUri, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the pin and downloaded checks run, and no
					// playing states are touched.
					int count = playlist.size();
					for ( int index = 0; index < count && !isCancelled(); index++ )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null )
						{
							String localUri = item.uri;
							if ( audioCacheService.isLoaded( localUri ) )
							{
								CacheItem cacheItem = audioCacheService.getCacheItem( localUri );

								// drop a pinned entry whose file is gone
								if ( cacheItem.pinned )
								{
									if ( !activity.isCached( cacheItem.fileName ) )
									{
										audioCacheService.setEntryFlag( localUri, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( activity.isCached( cacheItem.fileName ) )
										audioCacheService.setEntryFlag( localUri, true );
									else
										audioCacheService.setStatus( localUri, CacheItem.CacheState.NONE );
									changed = true;
								}
							}
						}
					}
				}
			}
			else if ( playlist != null )
			{
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute( Boolean changed )
		{
			// A cancelled task never redraws; otherwise any change refreshes every row, because
			// the loop does not record which ones changed.
			if ( !isCancelled() )
			{
				if ( changed )
				{
					if ( activity.recyclerView != null )
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled( )
		{
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void expandPlaylist( )
	{
		// Sends the EXPAND command; the results are handled in PlaylistManagerReceiver as
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97950_PlaylistManager.class );
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander( this );
		playlistBuilder.path = "Radio97950/radio_playlist_35";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		// The playlist built from path, source and modes, with no tracks added here, goes to the
		// manager through its static, and the intent carries the four resource array ids that name
		// the tracks.
		Radio97950_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97950_track_files );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97950_track_titles );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97950_track_descriptions );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97950_track_types );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97950_playlist.json" );
		// Asks the manager to save the expanded playlist to the file named above.
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		// The progress stays visible until hideRefreshAction runs on PLAYLIST_EXPANDED, on an
		// ERROR_EXPANDING status, or in onStop.
		showRefreshAction();
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private String getNowPlayingText( AudioItem item )
	{
		String text = "";

		if ( item != null )
		{
			// An item with a title gets optional details in parentheses; for example title "Song",
			// album "A" and year "1999" with no artist give "Song (A, 1999)".
			if ( item.title != null && item.title.length() > 0 )
			{
				text = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The details are joined with ", " in the order album, artist, year, skipping
				// empty ones.
				if ( hasAlbum || hasArtist || hasYear )
				{
					text = text + " (";
					if ( hasAlbum )
					{
						text = text + album;
						if ( hasArtist )
							text = text + ", " + artist;
						if ( hasYear )
							text = text + ", " + year;
					}
					else if ( hasArtist )
					{
						text = text + artist;
						if ( hasYear )
							text = text + ", " + year;
					}
					else if ( hasYear )
						text = text + year;
					text = text + ")";
				}

				// A remote item also gets its uri after a space, so the shared text points to the
				// stream.
				if ( item.isRemote() )
				{
					if ( text.length() > 0 )
						text = text + " ";
					text = text + item.uri;
				}
			}
			else if ( item.uri != null && item.uri.length() > 0 )
				text = item.uri;
		}

		// A non-empty text is wrapped in listening_to; a null item, or one with no title and no
		// uri, gives an empty result.
		if ( text.length() > 0 )
			text = getString( R.string.listening_to, text );
		return text;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.ixlevan.usaflorida.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out against the playlist shown until now, before the field is replaced:
				// the service gets the new playlist when it has none or holds that old one.
				boolean needSetPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( Radio97950.this.playlist ) );

				// The loaded playlist's modes are overwritten with OFF from getRepeatMode and the
				// mode from getPlaylistMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio97950_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null )
				{
					Radio97950.this.playlist = playlist;
					Radio97950.this.playlist.repeatMode = repeatMode;
					Radio97950.this.playlist.shuffleMode = shuffleMode;

					// Moves the new playlist's current index to the service's playing track before
					// the list is redrawn.
					syncWithServicePlaylist( Radio97950.this.playlist );

					refreshList();
					// The loaded playlist is written back at once, with the modes just applied.
					savePlaylist();

					if ( needSetPlaylist )
					{
						Radio97950.this.audioService.setPlaylist( Radio97950.this.playlist );
						Radio97950.this.audioService.playerType = 3;
					}

					syncPlaybackUi();

					// If the service is paused on this playlist, the time display starts blinking.
					if ( audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if ( blinker != null )
							blinker.start();
					}
				}
			}

			else if ( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// A failed load falls back to expanding the playlist from the resource arrays.
				expandPlaylist();
			}

			else if ( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean needSetPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( Radio97950.this.playlist ) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio97950_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null )
				{
					Radio97950.this.playlist = playlist;
					Radio97950.this.playlist.repeatMode = repeatMode;
					Radio97950.this.playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist( Radio97950.this.playlist );

					refreshList();

					if ( needSetPlaylist )
					{
						Radio97950.this.audioService.setPlaylist( Radio97950.this.playlist );
						Radio97950.this.audioService.playerType = 3;
					}
				}

				// The refresh progress ends even when the manager had no playlist to deliver.
				hideRefreshAction();
			}

			else if ( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void syncWithServicePlaylist( Playlist playlist )
	{
		// Called with the playlist the field already holds. If the service holds a different
		// playlist that is neither equal to the field nor isSameAs the argument, the method
		// returns without handing anything over.
		if ( audioService != null && playlist != null )
		{
			Playlist savedPlaylist = audioService.getPlaylist();
			if ( savedPlaylist != null )
			{
				// When the service's playlist is the field's own object, the index search is
				// skipped and only the playback state is copied.
				if ( !savedPlaylist.equals( this.playlist ) )
				{
					if ( !savedPlaylist.isSameAs( playlist ) )
						return;

					// keep the track the service is playing selected in the new playlist
					int index = savedPlaylist.getCurrentIndex();
					// The service list's current index is used only if its item matches the
					// service's current item; otherwise the item is searched in the new list by
					// indexOf, then indexOfUri. For example, if indexOf finds the playing item at
					// 2, the new current index is 2.
					if ( index == -1 || !AudioItem.areSame( savedPlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem item = audioService.getCurrentItem();
						if ( item != null )
						{
							index = playlist.indexOf( item );
							if ( index == -1 )
								index = playlist.indexOfUri( item.uri );
						}
						else
							index = -1;
					}
					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
					if ( playlist.isValidIndex( index ) )
						playlist.setCurrentIndex( index );
				}

				playlist.playbackState = audioService.getState();
			}

			// Reached when the service has no playlist, or after the index and playback state were
			// carried over.
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// playback of another playlist leaves these controls untouched.
			if ( !isPlaybackActive() )
				return;

			if ( "com.ixlevan.usaflorida.broadcast.STATE_CHANGED".equals( action ) )
			{
				AudioService.PlaybackState playbackState = null;
				String state = intent.getStringExtra( "com.ixlevan.usaflorida.extra.STATE" );
				intent.getIntExtra( "com.ixlevan.usaflorida.extra.PLAYER_TYPE", 0 );
				playbackState = AudioService.PlaybackState.valueOf( state );
				switch ( playbackState )
				{
					// Preparing shows the pause button, stops any blinking and resets progress and
					// time to 0:00.
					case Preparing:
					{
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );

						if ( blinker != null && currentTimeView != null )
						{
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}

						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						break;
					}

					case Playing:
					{
						syncPlaybackUi();
						updatePlayPauseButtons( true );

						if ( blinker != null && currentTimeView != null )
						{
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}

						break;
					}

					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
					{
						updatePlayPauseButtons( false );

						if ( blinker != null )
							blinker.start();
						break;
					}

					case Stopped:
					{
						// seekBar may have been cleared in onStop, so it is looked up again here.
						if ( seekBar == null )
							seekBar = ( SeekBar )findViewById( R.id.seekbar );
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText( "0:00" );

						updatePlayPauseButtons( false );

						if ( blinker != null && currentTimeView != null )
						{
							blinker.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}

						// After a stop the title is blanked unless it already shows no_track.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );

						break;
					}

					default:
						break;
				}

				// Every state change restarts CacheSyncTask, cancelling the previous run, so the
				// cache rows match the new playing state.
				if ( audioCacheService != null )
				{
					if ( cacheTask != null )
						cacheTask.cancel( true );
					cacheTask = new CacheSyncTask();
					cacheTask.activity = Radio97950.this;
					cacheTask.execute();
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.ixlevan.usaflorida.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The same position is formatted by TimeFormatter for the time text whether or not
				// a seek bar is present.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setTimeText( TimeFormatter.format( position ) );
				}
				else
				{
					int position = intent.getIntExtra( "com.ixlevan.usaflorida.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.ixlevan.usaflorida.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String text = intent.getStringExtra( "com.ixlevan.usaflorida.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. Non-empty text blanks the title instead while the
				// service is stopped and the title does not show no_track.
				if ( text == null || text.length() == 0 )
					text = getString( R.string.no_track );
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					text = "";
				setTrackTitle( text );
			}
			else if ( "com.ixlevan.usaflorida.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.ixlevan.usaflorida.broadcast.ERROR".equals( action ) )
			{
				String error = intent.getStringExtra( "com.ixlevan.usaflorida.extra.ERROR_MESSAGE" );
				if ( error != null )
					setTrackTitle( error );
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void setTrackTitle( String text )
	{
		// statusText is stored even when the view is missing, so the text survives recreation
		// through onSaveInstanceState.
		statusText = text;

		if ( trackTitleView == null )
			trackTitleView = ( TextView )findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( text );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void setTimeText( String text )
	{
		// Looked up lazily because the view may not exist yet when the first broadcast arrives.
		if ( currentTimeView == null )
			currentTimeView = ( TextView )findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( text );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private boolean isCached( String path )
	{
		// Maps the cache file name to its local path through the cache service and checks that the
		// file exists; with no service or an empty name it returns false. CacheSyncTask calls it
		// from its worker thread.
		return audioCacheService != null && path != null && path.length() > 0 && new File( audioCacheService.getLocalPath( path ) ).exists();
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void loadPlaylist( long maxAgeMillisecs )
	{
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist; the max age limits how old the saved file may be.
		Intent intent = new Intent( "com.ixlevan.usaflorida.Radio97950.PlaylistManager.action.LOAD", null, this, Radio97950_PlaylistManager.class );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.FILENAME", "Radio97950_playlist.json" );
		intent.putExtra( "com.ixlevan.usaflorida.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
		startService( intent );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void refreshList( )
	{
		if ( recyclerView == null )
			return;

		// The first call creates the adapter, passing the cache service if it is already bound;
		// later calls only swap the playlist in.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio97950 ) );
			( ( PlaylistAdapter )recyclerView.getAdapter() ).setCacheService( audioCacheService );
		}
		else
		{
			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		restoreListPosition();

		// Autoplay needs both a playlist and a service; if the service is not connected yet,
		// onServiceConnected performs it instead.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean differentTracks = !playlist.isSameAs( audioService.getPlaylist() );
				// Java's && binds tighter than ||, so this reads isStopped() || ( isPaused() &&
				// differentTracks ). A stopped service always gets the track, but a paused one
				// gets it only when it holds another playlist. autoPlayTrack is cleared either
				// way, so a launch request is used at most once.
				if ( audioService.isStopped() || audioService.isPaused() && differentTracks )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else if ( autoPlayPending )
			{
				boolean differentTracks = !playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && differentTracks )
					playTrack( 0 );
			}
			else
				return;
			// Reached only after the autoPlayPending attempt, which clears the request whether or
			// not a track was played.
			autoPlayPending = false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void restoreListPosition( )
	{
		SharedPreferences settings = getPreferences( MODE_PRIVATE );
		if ( settings != null )
		{
			// Reads listIndex from the activity's own preferences, defaulting to 0, as written by
			// saveListPosition.
			int index = settings.getInt( "listIndex", 0 );

			if ( layoutManager != null )
				layoutManager.scrollToPosition( index );
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void saveListPosition( )
	{
		if ( layoutManager != null )
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, so 0 is stored
			// instead.
			if ( index == -1 )
				index = 0;

			SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", index );

					// The playback state and current index are stored next to the scroll index in
					// the same commit.
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void playTrack( int position )
	{
		// The playlist index moves first, even if nothing ends up playing below.
		if ( playlist != null )
			playlist.setCurrentIndex( position );

		AudioItem item = null;
		// The item is taken from the adapter; with no adapter, or no item at that position,
		// nothing is played.
		PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
		if ( adapter != null )
			item = ( AudioItem )adapter.getItem( position );

		if ( item != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setAutoPlay( false );

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.ixlevan.usaflorida.extra.TRACK_INDEX", position );
				startService( intent );

				// Cleared so the next syncPlaybackUi, which sets the title only while this view is
				// null, writes the new track's text.
				trackTitleView = null;

				// If the service is not bound, the play intent is reused to bind it, and
				// onServiceConnected then refreshes the controls.
				if ( !serviceBound )
				{
					bindRequested = true;
					bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				}
				else
					syncPlaybackUi();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void syncPlaybackUi( )
	{
		// Copies the service's state into the controls: the title if the view is not yet known,
		// the elapsed time, the progress loop while playing, and the play and pause pair.
		if ( audioService != null && isPlaybackActive() )
		{
			if ( audioService.hasTrack() )
			{
				// Only a null view triggers the title update, so a title set by a broadcast is not
				// overwritten here.
				if ( trackTitleView == null )
					setTrackTitle( audioService.getNowPlayingText() );

				int position = audioService.getPosition();

				String text;
				if ( position != -1 )
				{
					text = TimeFormatter.format( position );
					setTimeText( text );
				}
				else
					setTimeText( "0:00" );

				// This starts the once-a-second progress loop. progressUpdater reposts itself only
				// while playing; a pending run is removed first so only one loop runs.
				if ( audioService.isPlaying() && currentTimeView != null )
				{
					currentTimeView.removeCallbacks( progressUpdater );
					currentTimeView.postDelayed( progressUpdater, 1000 );
				}

			}
			else
				setTimeText( "0:00" );

			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private boolean isPlaybackActive( )
	{
		// True only when a service is bound and holds a playlist that isSameAs this one; whether
		// anything is playing is not checked.
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private boolean isPhoneSupported( )
	{
		TelephonyManager telephonyManager = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as supported; only PHONE_TYPE_NONE, a device without a
		// phone radio, counts as unsupported.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void showRefreshAction( )
	{
		// Expanding the action view shows the progress; before the menu item exists the request is
		// kept in startProgressWhenReady for onCreateOptionsMenu.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void hideRefreshAction( )
	{
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		// Cleared in both cases, so a rebuilt menu does not show the progress again.
		startProgressWhenReady = false;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private void applyToolbarColors( int iconColor )
	{
		// -1 means take the text color from the toolbar theme; if no theme is found, the previous
		// toolbarTextColor stays in use.
		if ( iconColor == -1 )
		{
			int iconTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( iconTheme != 0 )
			{
				iconColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, iconTheme ) );
				toolbarTextColor = iconColor;
			}
		}
		else
			toolbarTextColor = iconColor;

		toolbarActiveColor = toolbarTextColor;

		// The active color is the theme's accent, with the text color passed as its fallback.
		int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 )
			toolbarActiveColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, toolbarTheme ), toolbarTextColor );

		ImageView iconView;
		TextView textView;

		iconView = ( ImageView )findViewById( R.id.play );
		if ( iconView != null )
			iconView.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );

		iconView = ( ImageView )findViewById( R.id.pause );
		if ( iconView != null )
			iconView.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );

		textView = ( TextView )findViewById( R.id.track_title );
		if ( textView != null )
			textView.setTextColor( toolbarTextColor );

		textView = ( TextView )findViewById( R.id.time_current );
		if ( textView != null )
			textView.setTextColor( toolbarTextColor );

		iconView = ( ImageView )findViewById( R.id.stop );
		if ( iconView != null )
			iconView.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onUserLeaveHint( )
	{
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onPause( )
	{
		super.onPause();

		// The scroll position is stored on every pause so restoreListPosition can return to it.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume( )
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance( )
	{
		// Marks that the instance is being kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// Saved so onCreate can prepare the progress dialog again and restart the lookup.
		if ( pendingItem != null )
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
		// The keys written here must match the ones onCreate reads back.
		savedInstanceState.putString( "LastBad7Html", lastBadUrl );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if ( showingTrackInfo && trackInfoView != null )
		{
			// The offset is read from the live dialog view, so a recreated info dialog reopens at
			// the same place.
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings( "deprecation" )
	void setTrackAs( int position, int which )
	{
		// position is a playlist index and which a ringtone type of 1, 2 or 4. The checks run in
		// order: storage mounted, a playlist, a valid item, not a live stream, and a phone radio
		// for ringtones; the first that fails shows a toast.
		if ( isStorageMounted() )
		{

			if ( playlist != null )
			{
				AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
				if ( item != null )
				{
					// Live streams have no file to store, so they are refused with a message
					// naming the requested sound type.
					if ( item.type.isLiveStream() )
					{
						String type = getRingtoneTypeName( which );
						int duration = Toast.LENGTH_LONG;
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, type ), duration ).show();
					}
					else if ( !isPhoneSupported() && which == 1 )
					{
						int duration = Toast.LENGTH_LONG;
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, duration ).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the type;
						// its result arrives as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver.
						Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
						setRingtoneIntent.putExtra( "com.ixlevan.usaflorida.SetRingtoneService.AUDIO_ITEM", item );
						setRingtoneIntent.putExtra( "com.ixlevan.usaflorida.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						setRingtoneIntent.putExtra( "com.ixlevan.usaflorida.SetRingtoneService.RINGTONE_TYPE", which );
						startService( setRingtoneIntent );
					}
				}
				else
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
		else
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( which ) ), Toast.LENGTH_LONG ).show();
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private static boolean isStorageMounted( )
	{
		// Only MEDIA_MOUNTED passes; media mounted read-only fails the check.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals( state );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private String getRingtoneTypeName( int which )
	{
		int id = 0;

		switch ( which )
		{
			case 1:
			{
				id = R.string.ringtone;
				break;
			}

			case 2:
			{
				id = R.string.notification_sound;
				break;
			}

			case 4:
			{
				id = R.string.alarm_sound;
				break;
			}

			// Any value other than 1, 2 or 4 throws, so callers map request code 3 to type 4
			// first.
			default:
				throw new IllegalArgumentException( "Invalid type: " + which );
		}

		return getString( id );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private int lastRotation = -1;

	private void updatePlayPauseButtons( boolean visible )
	{
		// Pause shows and play hides only when visible is true and the service holds this
		// playlist; otherwise play shows and pause hides.
		boolean isActive = visible && isPlaybackActive();
		if ( playButton == null )
			playButton = ( ImageButton )findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( isActive )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if ( pauseButton == null )
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( isActive )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	@Override
	public void onDelayedAdLoad( )
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate used.
		AdManager.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private Playlist.ShuffleMode getPlaylistMode( )
	{
		// mode is set to SEQUENTIAL before the null check, so every caller gets SEQUENTIAL from
		// this method.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if ( mode == null )
		{
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static Playlist.RepeatMode getRepeatMode( )
	{
		// Loaded and expanded playlists take OFF from here.
		return Playlist.RepeatMode.OFF;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private boolean isNewHtml( String url )
	{
		// True for a non-null url that differs from lastBadUrl; a null url is never treated as
		// new.
		boolean isNew = url != null && !url.equals( lastBadUrl );
		return isNew;
	}

	//////////////////////////////////////////////////////////////////////////////////////

	private Runnable progressUpdater = new Runnable( )
	{
		@Override
		public void run( )
		{
			// Each run copies the service position into the seek bar and time text and reposts
			// itself one second later while the service plays; once playback stops, no repost is
			// made and the loop ends. A position of -1 shows 0:00.
			if ( audioService != null )
			{
				int position;

				if ( seekBar != null )
				{
					position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						String text = TimeFormatter.format( position );
						setTimeText( text );
					}
					else
					{
						seekBar.setProgress( position );
						setTimeText( "0:00" );
					}

					// The repost is made on the seek bar, so removeCallbacks on currentTimeView
					// does not remove a run posted on this branch.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000 );
				}
				else
				{
					position = audioService.getPosition();
					if ( position != -1 )
					{
						String text = TimeFormatter.format( position );
						setTimeText( text );
					}
					else
						setTimeText( "0:00" );

					// currentTimeView is used without a null check here; syncPlaybackUi starts the
					// loop only when it is set.
					if ( audioService.isPlaying() )
						currentTimeView.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection playerConnection = new ServiceConnection( )
	{
		@Override
		public void onServiceConnected( ComponentName componentName, IBinder iBinder )
		{
			// The service object comes from the binder's serviceRef, so calls below go straight to
			// it.
			audioService = ( AudioService )( ( ServiceBinder )iBinder ).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			// A service paused on this playlist makes the time display blink again after
			// reconnecting.
			if ( audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if ( blinker != null )
					blinker.start();
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this activity's playlist,
				// with autoplay in the service turned off.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else
				{
					// When the service already holds the same playlist, its instance replaces the
					// activity's, so both share one object and its current index.
					if ( playlist.isSameAs( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}

				// Autoplay waits for the bind and runs here once the service connects, only if the
				// service is stopped, or paused on another playlist. It is then cleared so
				// refreshList does not repeat it.
				boolean canStart = audioService.isStopped() || ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) );
				if ( autoPlayTrack >= 0 )
				{
					if ( canStart )
						playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					if ( canStart )
						playTrack( 0 );
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName componentName )
		{
			// Clearing audioService makes the many null checks skip service calls until the next
			// bind.
			serviceBound = false;
			audioService = null;
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection cacheConnection = new ServiceConnection( )
	{
		@Override
		public void onServiceConnected( ComponentName componentName, IBinder iBinder )
		{
			audioCacheService = ( AudioCacheService )( ( ServiceBinder )iBinder ).serviceRef.get();
			cacheBound = true;

			// The cache service is pointed at its data files and starts loading entries in the
			// background.
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.loadInBackground( "Radio97950_cache.dat" );

			// Rows drawn before this have no cache service and show no cache state until the
			// adapter gets it here.
			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheService( audioCacheService );
		}

		@Override
		public void onServiceDisconnected( ComponentName componentName )
		{
			// Clearing the reference makes refreshList, CacheSyncTask and the download paths fall
			// back to their no-cache branches.
			audioCacheService = null;
			cacheLoadState = null;
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////

	TrackInfoTask infoTask;
	/**
	 * The item whose metadata is being fetched; non-null while a lookup is pending, and saved
	 * under GettingTrackInfo so the lookup can start again after recreation.
	 */
	AudioItem pendingItem;

	/**
	 * Scroll offset of the info dialog's text, restored by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * volatile, so a write from any thread is visible to isNewHtml on the UI thread.
	 */
	volatile String lastBadUrl;

	private View trackInfoView;
	/**
	 * True while the info dialog is up; saved so onCreate reopens state for it and loads the
	 * playlist with max age 0.
	 */
	boolean showingTrackInfo;

	// blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer( new Runnable( )
	{
		@Override
		public void run( )
		{
			// Each tick flips the time view between visible and invisible; callers that stop the
			// blinker set the view back to VISIBLE themselves.
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, both in a field and in shared preferences, so the static isLoading, isExpanding and
 * isSaving helpers can check progress from any ContextWrapper. The static currentPlaylist links
 * the actions: a successful load or expand replaces it, and expand and save both read it. A cancel
 * request is handled on the main thread in onStartCommand, which sets a flag and cancels the
 * active loader or expander; the worker checks these after its work.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556635_PlaylistManager extends IntentService
{
	/**
	 * Store used by the latest load or save, replaced on each call; volatile because
	 * onStartCommand and onDestroy read it on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Last status passed to setStatus; the error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them;
	 * getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only in onStartCommand, on ACTION_CANCEL.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the persisted status, so it works without a running service; EXPANDING also counts as
	 * loading.
	 */
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ) ;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reports true during EXPANDING as well as SAVING.
	 */
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ) ;
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ constant below starts with this string; the EXTRA_ keys use a
	 * shorter prefix and do not.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.";
	}
	
	public Audio556635_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Audio556635_PlaylistManager" );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers use this manager, so they depend on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// Stop any loading or expanding that is still in progress.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
		{
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long cacheMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS );
				// A missing or empty name ends with ERROR_LOADING, and the error broadcast then
				// carries no file name extra when the name is null.
				if ( fileName == null || "".equals( fileName ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( fileName, cacheMilliSecs );
					// Any sign of cancellation replaces the load outcome with CANCELLED_LOADING,
					// overwriting the status loadPlaylist set.
					if ( cancelled || ( loader != null && loader.isRunning() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					}
					else
					{
						// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a still-running
						// store; the not-loaded broadcast sends the status name so receivers can
						// tell these apart.
						if ( playlist != null )
						{
							broadcastPlaylistLoaded(playlist, fileName);
						}
						else
						{
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist newPlaylist = null;
				// Reads the static field once into a local, so a later replacement of
				// currentPlaylist does not affect this expansion.
				Playlist playlist = currentPlaylist;
				if ( playlist != null )
				{
					String playlistId = playlist.id;
					// Each of the four IDs must name a string-array resource; getStringArray
					// throws Resources.NotFoundException otherwise.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String fileName = intent.getStringExtra( EXTRA_FILENAME );
					// For example, a null file name passes this test, and savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// A cancel already received stops expansion before any resources are read.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
							if ( expander != null )
							{
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );

								// The expander gets the current playlist's id, name and owner
								// class name, so the built playlist keeps them.
								Playlist.PlaylistExpander playlistExpander = expander;
								// The expander starts with the current playlist's tracks before
								// the resource arrays are passed to addItems.
								playlistExpander.items.addAll( playlist.items );
								playlistExpander.ownerClassName = playlist.ownerClassName;
								newPlaylist = playlistExpander.addItems( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// A cancellation seen after building wins over a built playlist, which is then
					// discarded.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( newPlaylist != null )
					{
						// AudioService gets the new playlist before the broadcast, and
						// broadcastPlaylistExpanded then makes it the current playlist.
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( newPlaylist );
						
						if ( newPlaylist != null )
						{
							broadcastPlaylistExpanded(newPlaylist);
						}
						
						if ( saveAfterExpanding )
						{
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so the final persisted status is the save result.
							savePlaylist( newPlaylist, fileName );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					// With no current playlist there is neither an id nor a name to report.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever currentPlaylist holds; a null playlist or file name ends in
				// ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a cancel can act
	 * while the worker is still busy with an earlier intent; the cancel intent is still queued by
	 * super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			
			if ( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent( Context context, String fileName )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio556635_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, fileName );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Worked example: with cacheMilliSecs 86400000 and a stored timestamp 90000000 ms before now,
	 * age exceeds the limit, the status becomes STALE and null is returned; a timestamp in the
	 * future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist( String fileName, long cacheMilliSecs )
	{
		loader = new Playlist.PlaylistStore();
		Playlist playlist = null;

		if ( loader != null )
		{
			try
			{
				// Read before loading, so the age is measured from the start of the load.
				long currentTime = System.currentTimeMillis();
				loader.load( this, fileName );
				// If the store is still running and has not failed, no status is set here, so
				// LOADING remains and null is returned.
				if ( !loader.isRunning() && !loader.hasFailed() )
				{
					long age = currentTime - loader.timestamp;
					if ( cacheMilliSecs > 0 && ( age < 0 || age > cacheMilliSecs ) )
					{
						// It's too old.
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// Only this fresh path returns a playlist; it becomes the current playlist
						// later, in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException ex )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * Success sets SAVED, broadcasts and returns early; every other path falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
		if ( playlist != null && fileName != null && !"".equals( fileName ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Replaces the loader field, so onDestroy and a cancel then act on this store.
			loader = new Playlist.PlaylistStore( playlist );
			
			if ( loader == null )
			{
				return;
			}
			try
			{
				loader.save( this, fileName );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( fileName );
				return;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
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
	 * The four ACTION_ values select the branch in onHandleIntent; only ACTION_CANCEL is also
	 * checked in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_EXPAND = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_SAVE = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PREFERENCES_KEY = "com.mivorio.dev614087.app999467.Audio556635.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000.
	 */
	public static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/**
	 * Besides broadcasting, this is where a loaded playlist becomes currentPlaylist; playlist must
	 * be non-null because its id is read.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		currentPlaylist = playlist;
		intent.putExtra( EXTRA_FILENAME, fileName );
		intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistNotLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILENAME, fileName );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		currentPlaylist = playlist;
		intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
		broadcastManager.sendBroadcast( intent );
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, fileName );
		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * The file name and playlist id extras are added only when non-null, so receivers must check
	 * for their absence.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( fileName != null )
		{
			intent.putExtra( EXTRA_FILENAME, fileName );
		}
		if ( playlistId != null )
		{
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * commit writes synchronously, so once setStatus returns, readStatus in another component sees
	 * the new value.
	 */
	private void saveStatusPref( String name, PlaylistStatus status )
	{
		SharedPreferences preferences = getSharedPreferences( PREFERENCES_KEY, Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( name, status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string must match a constant name
	 * or valueOf throws IllegalArgumentException, which setStatus ensures by storing name().
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_KEY, Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains( STATUS_KEY ) )
		{
			String statusName = preferences.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( statusName );
		}
		return status;
	}

	/**
	 * Updates the field and the persisted preference together, keeping the broadcasts and
	 * readStatus in step.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		saveStatusPref( STATUS_KEY, status );
	}
}

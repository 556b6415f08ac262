/*
 * Loads a playlist file, expands the current playlist from four string-array resources, and saves
 * a playlist, reporting each outcome as a broadcast. Requests arrive as intents carrying the
 * ACTION_* strings, and onHandleIntent runs them one at a time on the worker thread.
 * onStartCommand handles CANCEL on the main thread by setting cancelRequested and cancelling the
 * live loader or expander. setStatus writes progress both to a volatile field and to private
 * SharedPreferences under "STATUS", so the static helpers can read it from any context. The static
 * currentPlaylist holds the loaded or expanded result; EXPAND reads it as its source and SAVE
 * writes it out.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to manage playlists: loading, expanding and saving them.
 */
public class Audio265959_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent, except CANCEL, which takes effect in onStartCommand
	 * before the intent is queued.
	 */
	public static final String ACTION_LOAD 									= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND 								= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL 								= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE 									= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.action.SAVE";

	/**
	 * Extras read from request intents; the *_RES_ID extras name string-array resources and
	 * default to 0 when absent.
	 */
	public static final String EXTRA_FILENAME 								= "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS						= "com.mivorio.dev540217.app748421.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 							= "com.mivorio.dev540217.app748421.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 							= "com.mivorio.dev540217.app748421.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 					= "com.mivorio.dev540217.app748421.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 					= "com.mivorio.dev540217.app748421.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 					= "com.mivorio.dev540217.app748421.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID 							= "com.mivorio.dev540217.app748421.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS	 								= "com.mivorio.dev540217.app748421.PlaylistManager.extra.STATUS";

	/**
	 * Result actions sent with sendBroadcast; each carries CATEGORY_DEFAULT, and NOT_LOADED and
	 * ERROR also carry EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED					= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED				= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED					= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED						= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR								= "com.mivorio.dev540217.app748421.Audio265959.PlaylistManager.broadcast.ERROR";


	//-----------------------------------------------------------------------
	// STATIC METHODS
	//-----------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		// The field is static, so every service instance and caller shares the same playlist.
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist( Playlist p ) {
		currentPlaylist = p;
	}

	/**
	 * Reads the value that setStatus commits, so the result reflects the last written state even
	 * after the service has stopped. It returns UNKNOWN when the preferences are null or the key
	 * is absent; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( 
				"com.mivorio.dev540217.app748421.Audio265959.PlaylistManager", MODE_PRIVATE );
		if( prefs != null ) {
			if( prefs.contains( "STATUS" ))
				s = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name( )));
		} else 
			s = PlaylistStatus.UNKNOWN;
		return s;
	}

	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus s = readStatus( context );
		boolean expanding = (s == PlaylistStatus.EXPANDING);
		return expanding;
	}

	/**
	 * True only for LOADING or EXPANDING; a load that ends cancelled or failed leaves LOADING
	 * stored, so this keeps returning true afterwards.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus s = readStatus( context );
		boolean loading = (s == PlaylistStatus.LOADING);
		boolean expanding = (s == PlaylistStatus.EXPANDING);
		return (loading || expanding);
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus s = readStatus( context );
		boolean saving = (s == PlaylistStatus.SAVING);
		boolean expanding = (s == PlaylistStatus.EXPANDING);
		return (saving || expanding);
	}


	//-----------------------------------------------------------------------
	// INSTANCE MEMBERS
	//-----------------------------------------------------------------------
	private static Playlist currentPlaylist				= null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread. LOAD and SAVE each replace playlistLoader with a new instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast report
	 * its name.
	 */
	private volatile PlaylistStatus status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and not cleared by any method here, so later LOAD or EXPAND intents handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelRequested;


	//-----------------------------------------------------------------------
	// METHODS
	//-----------------------------------------------------------------------
	/**
	 * Creates the service.
	 *
	 */
	public Audio265959_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super( "Audio265959_PlaylistManager");
	}

	/**
	 * The field is set before the synchronous commit, so once this returns the new state is
	 * visible both to this instance and to readStatus.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( 
				"com.mivorio.dev540217.app748421.Audio265959.PlaylistManager", MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor e = prefs.edit( );
			if( e != null ) {
				e.putString( "STATUS", status.name( ));
				e.commit( );
			}
		}
	}

	/**
	 * Receivers distinguish the cause through EXTRA_STATUS; the filename and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent( );
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name( ));
		if( filename != null  )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null  )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		sendBroadcast( broadcastIntent );
	}

	@Override
	public void onCreate( ) {
		super.onCreate( );
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while the worker is still inside load or
	 * expand. The loader is stopped by setting its state directly, the expander by cancel(). The
	 * intent still goes to super, which queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) { 
		if( intent != null ) {
			String action = intent.getAction( );
			if( Audio265959_PlaylistManager.ACTION_CANCEL.equals( action )) {
				cancelRequested = true;
				if( playlistLoader != null ) 
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( playlistExpander != null ) 
					playlistExpander.cancel( );
				stopSelf( );
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * While status is SAVING the loader is left running so the write can finish; an expander that
	 * is pending or running is always cancelled.
	 */
	@Override
	public void onDestroy( ) {
		if( status != PlaylistStatus.SAVING ) {
			if( playlistLoader != null ) {
				if( playlistLoader.isPending( ) || playlistLoader.isRunning( ))
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( playlistExpander != null ) {
			if( playlistExpander.isPending( ) || playlistExpander.isRunning( ))
				playlistExpander.cancel( );
		}
		super.onDestroy( );
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {

		// This method is invoked on the worker thread with a request to process.
		// Only one Intent is processed at a time.  Remember that onHandleIntent
		// runs asynchronously on the worker thread and will shutdown after 
		// completing.

		Resources res = null;

		if( intent != null ) {
			final String action = intent.getAction( );

			// LOAD publishes the playlist only when loadPlaylist returns one and no cancel was
			// seen.
			if( Audio265959_PlaylistManager.ACTION_LOAD.equals( action )) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Default maximum age: one day
				final long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
				if( filename != null && !"".equals( filename )) {
					Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );
					// Checked before the result, so a cancel that arrives after a successful read
					// still discards the playlist and reports CANCELLED_LOADING.
					if( cancelRequested || ( playlistLoader != null && playlistLoader.isCancelled( )) || ( playlistExpander != null && playlistExpander.isCancelled( ))) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else {
						if( playlist != null ) {
							if( playlist != null ) {	
								Intent broadcastIntent = new Intent( );
								broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Assigned before sendBroadcast, so a receiver that calls
								// getCurrentPlaylist sees the new playlist; status stays FRESH as
								// set by loadPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( EXTRA_FILENAME, filename );
								sendBroadcast( broadcastIntent );
							}
						} else {
							// Status here is what loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if load failed or was cancelled.
							Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( EXTRA_STATUS, status.name( ));
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( broadcastIntent );
						}
					}
				} else {
					// Reached for a null or empty filename without creating any loader.
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if( Audio265959_PlaylistManager.ACTION_EXPAND.equals( action )) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				// Read once, so a setCurrentPlaylist call during expansion does not change the
				// source.
				final Playlist fromPlaylist = currentPlaylist; // Playlist to be expanded
				if( fromPlaylist != null ) {
					final String playlistId = fromPlaylist.id;
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					boolean saveAfterExpanding = false;
					// A null filename passes this test; if the extra is then true, savePlaylist
					// rejects the null name with ERROR_SAVING after EXPANDED has been broadcast.
					if( !"".equals( filename ))
						saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					// A cancel seen before any work starts exits without touching resources or the
					// expander.
					if( cancelRequested ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, fromPlaylist.id );
						return;
					} else {
						if( fromPlaylist != null && (res = getResources( )) != null ) {
							playlistExpander = new Playlist.PlaylistExpander( fromPlaylist.id, fromPlaylist.title );
							if( playlistExpander != null ) {
								final String[] files = res.getStringArray( filesResId );
								final String[] titles = res.getStringArray( titlesResId ); 
								final String[] descriptions = res.getStringArray( descriptionsResId );
								final String[] trackTypes = res.getStringArray( trackTypesResId ); 
								// The expander takes the mode from the source playlist.
								playlistExpander.expandMode = fromPlaylist.expandMode;
								// The four arrays are passed to expand() in parallel order;
								// build() yields the new playlist.
								playlist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build( );
							}
						}
					}
					// Cancellation takes precedence over a result, so a playlist built just before
					// cancel() is discarded.
					if( playlistExpander != null && playlistExpander.isCancelled( )) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if( playlist != null ) {	
							Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist replaces the source, so a following SAVE or
							// EXPAND works on it; the optional save then moves status from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							sendBroadcast( broadcastIntent );
						}
						if( saveAfterExpanding )
							savePlaylist( playlist, filename );
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					// No source playlist: the error broadcast carries neither a filename nor an
					// id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if( Audio265959_PlaylistManager.ACTION_SAVE.equals( action )) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever currentPlaylist holds at this moment; null or an empty filename
				// ends in ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ));
			} else if( Audio265959_PlaylistManager.ACTION_CANCEL.equals( action )) {
				// Cancellation is handled in onStartCommand( ).
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; in every other case it returns
	 * null and leaves a status behind.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliseconds ) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader( );
		if( playlistLoader != null ) {
			try {

				// Taken before load(), so time spent opening does not add to the age.
				final long now = System.currentTimeMillis( );
				long age;
				playlistLoader.load( this, filename );
				// A cancelled or failed load skips every setStatus here, so status stays LOADING.
				if( !playlistLoader.isCancelled( ) && !playlistLoader.hasFailed( )) {
					// Example: a timestamp 1000 ms before now gives age 1000, which with the
					// default limit of 86400000 counts as FRESH. A timestamp later than now gives
					// a negative age, which counts as STALE.
					age = now - playlistLoader.timestamp;
					if( maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds )) {
						playlist = playlistLoader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					} else
						setStatus( PlaylistStatus.STALE );

				}
			} catch( FileNotFoundException fnfe ) {
				// Caught ahead of IOException, of which it is a subclass, so a missing file
				// reports NOT_FOUND and not ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException ioe ) {
				ioe.printStackTrace( );
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces playlistLoader, so the SAVING check in
	 * onDestroy applies to this write.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( playlist != null && filename != null && !"".equals( filename )) {
			setStatus( PlaylistStatus.SAVING );
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			if( playlistLoader != null ) {
				try {
					playlistLoader.save( this, filename );
					// SAVED is set and broadcast only after save() returns without throwing.
					setStatus( PlaylistStatus.SAVED );
					Intent broadcastIntent = new Intent( );
					broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( broadcastIntent );
				} catch( IOException ioe ) {
					ioe.printStackTrace( );
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		} else {
			// A null playlist, a null filename or an empty filename all end here, and the error
			// broadcast carries whatever filename was given.
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

}

package com.draderen.ioialbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that performs background operations on playlists:
 * loading them from local files to create playlist objects for use by the audio service,
 * expanding a loaded stub playlist from string-array resources, and saving playlists
 * to local files.
 * 
 * Clients start the service with an intent that specifies the operation to perform
 * (in the intent action) and its parameters (in the intent extras).
 * 
 * Results are reported through local broadcasts, each having a distinct action name:
 * 	- BROADCAST_ACTION_PLAYLIST_LOADED		- indicates that a playlist has been successfully loaded
 * 	- BROADCAST_ACTION_NO_PLAYLIST_LOADED	- indicates that a playlist could not be loaded
 * 	- BROADCAST_ACTION_PLAYLIST_EXPANDED	- indicates that a playlist has been successfully expanded
 * 	- BROADCAST_ACTION_PLAYLIST_SAVED		- indicates that a playlist has been successfully saved
 * 	- BROADCAST_ACTION_ERROR				- indicates that an error has occurred
 */
public class Audio472461_PlaylistManager extends IntentService
{
	/**
	 * Prefixes for service intents, extras and the shared preferences file.
	 * Note: Useful both internally and by client objects, 
	 * so will be used to form action names 
	 * to make them unique across the Android OS
	 */
	private static final String PACKAGE_NAME = "com.example.ioialbumoffline.";
	private static final String CLASS_PREFIX = PACKAGE_NAME + "Audio472461.PlaylistManager."; 
	/**
	 * Both readStatus and setStatus open the preferences under this exact name, so they must stay
	 * in step.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_NAME + "Audio472461.PlaylistManager";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";
	
	/**
	 * Actions that service can perform to satisfy requests by clients
	 * The actions are usually passed in Intents
	 */
	private static final String ACTION_CANCEL_REQUEST = CLASS_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD_PLAYLIST = CLASS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = CLASS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = CLASS_PREFIX + "action.SAVE";

	/**
	 * Actions of the broadcasts sent to report results
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NO_PLAYLIST_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = CLASS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = CLASS_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = CLASS_PREFIX + "broadcast.ERROR";

	/**
	 * Intent extras used in requests and broadcasts
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences key under which the status is stored
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * A max age of this value or less means that the playlist age is not checked
	 */
	private static final long NO_MAX_PLAYLIST_AGE = 0L;

	/**
	 * Max age used when the load request doesn't specify one (24 hours)
	 */
	private static final long DEFAULT_LOAD_AGE_MILLISECS = 86400000L;

	//---startup, shutdown, and other overrides

	/**
	 * Creates the service, naming its worker thread after this class.
	 */
	public Audio472461_PlaylistManager() 
	{
		super(Audio472461_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent to load a playlist
	 * 
	 * @param context using this context
	 * @param filename from this filename
	 * @return the intent containing the load specifications
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component means only this service receives the intent; no data URI is set.
		Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST,
											null, context, Audio472461_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero means no age limit, so loads started through this method accept a saved playlist of
		// any age; the 24-hour default below applies only when the extra is absent.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_PLAYLIST_AGE);	// no max age
		
		return serviceIntent;
	}
	
	//---shared instance variables and methods

	/**
	 * Current status of the playlist manager
	 * Initially unknown.
	 * Preserved in shared preferences so it can be read out-of-process
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Playlist loader, assigned when loading or saving
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Playlist expander, assigned when expanding
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Local broadcast manager, for interacting with other modules within this process
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Retrieves the audio playlist's last known status from the shared preferences.
	 * Implemented as a static method so that UI clients can readily check current status.
	 * 
	 * @param contextWrapper a context with access to the initialized
	 *     shared-preferences instance that stores the playlist status
	 * @return the status retrieved, or PlaylistStatus.UNKNOWN if no status was found
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.
										getSharedPreferences(PREFERENCES_NAME,
															 MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
		{
			String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant exactly, or valueOf throws.
			// Renaming a constant therefore affects statuses already stored.
			retrievedStatus = PlaylistStatus.valueOf(statusName);
		}
		return retrievedStatus;
	}

	/**
	 * Returns the unique prefix used for all actions
	 * that this service receives
	 * 
	 * @return the requested prefix
	 */
	public static String getActionPrefix()
	{
		return CLASS_PREFIX;
	}

	/**
	 * Sets the playlist the manager currently works on
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist the manager currently works on
	 * 
	 * @return the current playlist, or null if none
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the manager is currently expanding a playlist
	 * Implemented as a static method so that UI clients can readily check.
	 * 
	 * @param contextWrapper provides access to the shared preferences holding the status
	 * @return true if expanding; otherwise false
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}	

	/**
	 * Returns whether the manager is currently loading a playlist
	 * Implemented as a static method so that UI clients can readily check.
	 * Note that expansion is included as well. 
	 * 
	 * @param contextWrapper provides the context needed for this method
	 * @return true if expanding or loading; otherwise false
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the manager is currently expanding or saving a playlist
	 * Implemented as a static method so that UI clients can readily check.
	 * 
	 * @param contextWrapper provides access to the shared preferences holding the status
	 * @return true if expanding or saving; otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}


	/**
	 * Calls the superclass initialization method and then obtains
	 * references to relevant components required in the background.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels playlist loading or expansion, if necessary, and then
	 * calls the superclass shutdown method.
	 */
	@Override
	public void onDestroy() 
	{
		// cancel the loader if necessary, but only if we're not saving -- in this case 
		// cancelling now could leave us with a file that's only half saved
		
		if (status != PlaylistStatus.SAVING)
		{
			boolean isCancelRequired = (loader != null && (loader.isLoading()					
														   || loader.isSaving()));
			if (isCancelRequired) 
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// cancel the expander if necessary

		boolean expanding = (expander != null && (expander.isPreparing()
													|| expander.isExpanding()));
		if (expanding) 
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Initiates the processing of an intent, depending on the specified command.
	 * The expected actions, associated extras, and behavior are as follows:
	 * 
	 * ACTION_LOAD_PLAYLIST (EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS extras)
	 * 		(a) loads the specified playlist and (b) passes it to the audio service
	 *      broadcasts the action's outcome
	 *      
	 * ACTION_EXPAND_PLAYLIST (EXTRA_FILES_RES_ID, etc., extras required)
	 * 		expands the currently loaded stub playlist
	 *      broadcasts the action's outcome
	 *      
	 * ACTION_SAVE_PLAYLIST (EXTRA_FILENAME extra required)
	 * 		saves the currently loaded playlist
	 *      broadcasts the action's outcome
	 *      
	 * ACTION_CANCEL_REQUEST	handled in onStartCommand, nothing to do here
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A null intent is ignored and nothing is broadcast.
		if (intent != null)
		{ 
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action)) 
			{	
				// grab the filename and max age from the appropriate intent extras; 
				// note that if max age is unavailable we default to 24 hours
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms = 24 × 60 × 60 × 1000.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_AGE_MILLISECS);
				
				// load the playlist only if the filename is available; notify the sender accordingly if not
				
				if (filename != null && !"".equals(filename)) 
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation outranks the load result: even when a playlist came back, only
					// an error is broadcast.
					boolean cancelImplied = (cancelled
											 	|| (loader != null && loader.isCancelled()) 
											 	|| (expander != null && expander.isCancelled()));				
					if (cancelImplied)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null) 
						{
							currentPlaylist = playlist;
							broadcastPlaylistLoaded(filename, playlist);	
						}
						else
						{
							broadcastNoPlaylistLoaded(filename);																			
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
			{	
				// get the resource IDs from which to build the individual tracks within the playlist,
				// as well as whether to save the playlist after expanding it
				
				// expansion starts here
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy is used because the static field can be replaced through
				// setCurrentPlaylist while expansion is running.
				Playlist stubPlaylist = currentPlaylist;
				if (stubPlaylist != null)
				{
					Playlist playlist = null;
					// The ID is kept so that error broadcasts can name the playlist.
					String playlistId = stubPlaylist.id;
					
					boolean saveAfterExpanding = false;
					// All four resource IDs are required. A missing extra gives 0, which is never
					// a valid resource ID, so getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
														0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
														 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
															   0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
															 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. In that case savePlaylist rejects it later
					// and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																	false);
					}
					
					// fetch the string resources we'll use to expand the playlist
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, stubPlaylist.id);
						return;
					}
					else if (stubPlaylist != null) 
					{
						Resources resources = this.getResources();
						if (resources != null) 
						{
							// The expander is assigned to the field before it does any work, so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(stubPlaylist.id,
																	 stubPlaylist.title);
							if (expander != null) 
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// generate the full track entries based on the array and type information received
								
								expander.description = stubPlaylist.description;				
								expander.artworkUrl = stubPlaylist.artworkUrl;
								expander.artist = stubPlaylist.artist;
								expander.genre = stubPlaylist.genre;
								
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes)
										   .build();
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it built. A null
					// expander falls through to the success or error branch, decided by the
					// playlist.
					if (expander == null || !expander.isCancelled()) {
						
						// if the expansion was successful, inform the audio service and 
						// advertise the fact that we're done expanding the playlist
						
						if (playlist != null) 
						{		
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service receives the expanded playlist, before
							// currentPlaylist is replaced by it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) 
							{
								currentPlaylist = playlist;
								broadcastPlaylistExpanded(playlist);
							}					
							if (saveAfterExpanding)
							{
								// Saving runs on the same worker thread, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} 
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} 
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// there is no playlist to expand
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE_PLAYLIST.equals(action)) 
			{
				// save the playlist
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded, or the filename extra is missing or empty,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL_REQUEST.equals(action)) 
			{
				// we got a request to cancel -- the work for this intent is done since onStartCommand catches this case
			}
		}
	}

	/**
	 * Loads the playlist and associated audio track descriptors from local file storage
	 * only if the last update is within the max age specified, if any
	 * 
	 * @param filename - filename of the file to load
	 * @param maxAgeMillisecs - maximum age of the saved file, in milliseconds
	 * @return playlist specifying the audio tracks to play
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
	
		// create the loader
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			// read playlist data from the file specified and store in the playlist
			
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);
				// After a cancelled or failed load, no playlist is returned. A failure is
				// recorded as ERROR_LOADING; a cancel is left to the caller.
				boolean cancelImplied = (loader.isCancelled() 
				                     		|| loader.isFailed());				
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!cancelImplied)
				{
					// no cancellation, so we check the age of the playlist against the max age specified, if any 
					
					long lastUpdated = loader.lastUpdatedMillis;
					long age = (currentTimeMillis - lastUpdated);
					// A max age of zero or less skips the check; otherwise the age must lie within
					// 0..max. For example, with a max of 86400000 ms, a file written 3600000 ms
					// ago is fresh and one written 90000000 ms ago is stale. A negative age, from
					// a timestamp later than the clock, also counts as stale.
					if (maxAgeMillisecs <= NO_MAX_PLAYLIST_AGE
						|| (age >= 0) && (age <= maxAgeMillisecs)) 
					{
						playlist = loader.createPlaylist(this);									// read in audio track details if we got the playlist data
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told about the new playlist here, before the caller
						// checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} 
					else 
					{
						// the playlist is too old
					
						setStatus(PlaylistStatus.STALE);
					}
				}
			}

			// we couldn't read the playlist, so record why
			
			catch (FileNotFoundException e) 
			{
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it; in the other order this block could never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}

	/**
	 * Saves the specified playlist to a local file using the specified file name
	 * 
	 * @param playlist - to save
	 * @param filename - local file to which the playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// The error broadcast includes the filename only when it is not null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// create the loader, which also writes playlists
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) 
			{
				return;
			}

			// write the playlist data to the file specified
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// the playlist was saved -- broadcast a message
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME,
										 filename);							
				broadcastManager.sendBroadcast(broadcastIntent);	
				// Returning here keeps the success path away from the error status and the error
				// broadcast below.
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();			// just flow on down to the broadcast error call
			}
			setStatus(PlaylistStatus.ERROR_SAVING);									
			broadcastError(filename, null);
		}	
	}

	/**
	 * Writes the specified playlist PlaylistStatus to a shared preference
	 * so that client UI can read it later to display relevant status info.
	 * 
	 * @param playlistStatus	PlaylistStatus to be read later
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		
		// find the preferences, if any
		
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME,
																  MODE_PRIVATE);
		if (preferences != null)
		{
			// if appropriate, write the new status to the shared preferences
			
			Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(KEY_STATUS, playlistStatus.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows a setStatus call, and a client reacting to that broadcast reads it.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts status plus other info (if available) indicating an error occurred
	 * 
	 * @param filename filename related to the message
	 * @param playlistId playlist ID related to the message
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// add the playlist manager status
		
		broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());

		// add the filename and playlist ID only if they were specified
		
		if (filename != null) 
		{
			broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) 
		{
			broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// broadcast the message
								
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Broadcasts an informational message indicating that a playlist was loaded
	 * 
	 * @param filename filename containing the loaded playlist
	 * @param playlist the loaded playlist itself
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
		// set the current play list, and add its ID and the filename to the message
		
		currentPlaylist = playlist;
		broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		
		// broadcast the message
								
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Broadcasts an informational message indicating that a playlist wasn't loaded
	 * 
	 * @param filename the filename from which loading was requested
	 */
	private void broadcastNoPlaylistLoaded(String filename) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_NO_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// add the playlist status and the filename
		
		broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
		broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
		
		// broadcast the message
								
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Broadcasts an expansion message with data for the newly expanded playlist
	 * 
	 * @param expandedPlaylist the expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) 
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// set the expanded playlist as current and add its ID
		
		currentPlaylist = expandedPlaylist;
		broadcastIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		// broadcast the message
								
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Handles a cancel request immediately, before it is queued: cancels any loader
	 * or expander at work and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// check if we need to cancel the current request (only if an ACTION_CANCEL_REQUEST was received)
		
		if (intent != null) 
		{	
			String action = intent.getAction();
			if (ACTION_CANCEL_REQUEST.equals(action)) 
			{
				// Read on the worker thread, hence volatile. Nothing in this class sets it back to
				// false, so every later request handled by this instance sees it as true.
				cancelled = true;

				// cancel the loader and/or expander, if necessary, then stop the service
				
				if (loader != null) 
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) 
				{
					expander.cancel();
				}
				// stopSelf() with no start ID stops the service even if other requests are still
				// queued; onDestroy then cancels whatever is still running.
				stopSelf();
			}
		}
	   		
		// A cancel must act here, on the main thread, because onHandleIntent runs queued intents
		// one at a time on the worker thread, so a queued cancel would only be seen after the load
		// or expansion it targets had finished. Passing it to the superclass still queues it, and
		// onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the volatile status field and in private shared preferences under "STATUS", so readStatus and
 * the is* helpers can report progress from any context. Results go out as local broadcasts whose
 * action is MANAGER_NAME plus a suffix such as PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED
 * or ERROR. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist must come before them. CANCEL is acted on in
 * onStartCommand by flagging the service and the running loader or expander.
 */
package com.draderen.ioialbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {

	/**
	 * Names the shared-preferences file that holds the status and prefixes every broadcast action
	 * sent here.
	 */
	private static final String MANAGER_NAME = "com.example.ioialbumoffline.Audio472459.PlaylistManager";

	/**
	 * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String LOAD = "com.example.ioialbumoffline.Audio472459.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.example.ioialbumoffline.Audio472459.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.example.ioialbumoffline.Audio472459.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.example.ioialbumoffline.Audio472459.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys read from requests; FILENAME, STATUS and PLAYLIST_ID are also put on outgoing
	 * broadcasts.
	 */
	private static final String FILENAME = "com.example.ioialbumoffline.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE = "com.example.ioialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.example.ioialbumoffline.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_ID = "com.example.ioialbumoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_ID = "com.example.ioialbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_ID = "com.example.ioialbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_ID = "com.example.ioialbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.example.ioialbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours, the age limit used when a LOAD intent carries no MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Obtained in onCreate; every broadcast from this service goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster; 

	/**
	 * Static so it survives between intents and service instances; read and written through
	 * getCurrentPlaylist and setCurrentPlaylist as well as by the handlers.
	 */
	private static Playlist currentPlaylist;				
	
    /**
     * Set to true only by a CANCEL in onStartCommand on the main thread and read on the worker
     * thread; nothing here clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The most recent loader and expander, kept in fields so onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * MAX_AGE is set to 0, and loadPlaylist treats any maxAge of 0 or less as accepting a file of
     * any age.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
    	Intent intent = new Intent(LOAD, null, ctx, Audio472459_PlaylistManager.class);    	
    	intent.putExtra(FILENAME, filename);
    	intent.putExtra(MAX_AGE, 0L);
		return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. On cancel it
     * returns early, leaving the status as the caller set it; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        
        if (loader != null) {        	
	        try {
	        	// The time is taken before the load, so the age is measured from when the request
	        	// started.
	        	final long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (loader.isCancelled() || loader.isFailed()) {	        		
	        		if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        		return pl;
	        	}
	            // For example now = 1,000,000 and lastUpdatedMillis = 400,000 give an age of
	            // 600,000, accepted when maxAge is at least 600,000 or at most 0; a negative age
	            // is STALE unless maxAge is at most 0.
	            final long loaded_at = loader.lastUpdatedMillis;
	            final long age_of_load = now - loaded_at;	            
	            if (maxAge <= 0 || (age_of_load >= 0 && age_of_load <= maxAge)) {	            
	            	// pl is non-null only on this branch, which is how callers tell a usable load
	            	// from the other outcomes.
	            	pl = loader.createPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	// let the audio service know about the loaded playlist
	            	AudioService.onPlaylistLoaded(pl);
	            } else {
	            	setStatus(PlaylistStatus.STALE);
	            }
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        
        }
        
        return pl;
    }
        
    /**
     * Reads the persisted status rather than the instance field, so it works without a service
     * instance; UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains("STATUS")) {
	        	String str_status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		        status = PlaylistStatus.valueOf(str_status);
        	}
		}        
        return status;
    }
    
    public static String getPrefix()
    {
    	return "com.example.ioialbumoffline.Audio472459.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
    	currentPlaylist = pl;
    }
    
    /**
     * A null playlist or a null or empty name skips straight to ERROR_SAVING; a successful save
     * broadcasts PLAYLIST_SAVED and returns, while an IOException falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist pl, String fname) {
    	
    	if (pl != null && fname != null && !"".equals(fname)) {

    		setStatus(PlaylistStatus.SAVING);
    	
	        // The new loader replaces the field, and onDestroy leaves it running because the
	        // status is SAVING.
	        loader = new Playlist.PlaylistLoader(pl);
	        if (loader == null) {
	        	return;
	        }
	        try {
	            loader.save(this, fname);
	            setStatus(PlaylistStatus.SAVED);
	            
	            Intent broadcast = new Intent();
	            broadcast.setAction(MANAGER_NAME + ".broadcast.PLAYLIST_SAVED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(FILENAME, fname);
	            broadcaster.sendBroadcast(broadcast);
	            return;
	            
	        } catch (IOException e) {		        	
	        	e.printStackTrace();
        	}
    	}
    	    	
    	setStatus(PlaylistStatus.ERROR_SAVING);    	
		broadcastError(fname, null);
    }
    
    /**
     * commit writes synchronously, so a readStatus call right after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus st) {
    	
    	status = st;
    	
        // save it as a shared preference
        SharedPreferences prefs = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
				ed.putString("STATUS", st.name());
	        	ed.commit();
	        }
        }
    }

    /**
     * The current status name tells receivers which failure happened; the file name and playlist
     * id are added only when known.
     */
    private void broadcastError(String fname, String playlist_id)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(MANAGER_NAME + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (fname != null) {
        	broadcast.putExtra(FILENAME, fname);
        }
        if (playlist_id != null) {
			broadcast.putExtra(PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }    
    
    /**
     * These helpers read the persisted status, so any ContextWrapper can check progress while this
     * service runs.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus st = readStatus(ctx);
    	return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus st = readStatus(ctx);
    	return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {    
        // IntentService calls onCreate before any intent is handled, so broadcaster is ready for
        // every handler.
        super.onCreate();        	
        // Get a handle to the LocalBroadcastManager	
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);    	
    }
    
    /**
     * Runs once the service stops, for example after stopSelf from a CANCEL; a loader is cancelled
     * by setting its state, except while SAVING, so a save already under way is not cut off.
     */
    @Override
    public void onDestroy() {    	
    	
    	// stop a running load (unless saving) and a running expansion
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
	    if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
	    	expander.cancel();
	    }
	    	    
	    super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {    	
        if (intent != null) {
        	
            final String action = intent.getAction();            
            
            if (LOAD.equals(action)) {

            	// LOADING is recorded before validation so isLoadingOrExpanding reports true for
            	// the whole request.
            	setStatus(PlaylistStatus.LOADING);

            	String fname = intent.getStringExtra(FILENAME);
            	long max_age = intent.getLongExtra(MAX_AGE, DEFAULT_MAX_AGE);
                
                // basic checks
            	if (fname == null || "".equals(fname)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);                	
                	broadcastError(fname, null);
            		return;
                }
                
                Playlist pl = loadPlaylist(fname, max_age);

                // if cancelled, broadcast an error
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fname, null);
                	return;                	
                }                                 

            	if (pl != null) {
		            if (pl != null) {
		            	Intent broadcast = new Intent();		
		            	broadcast.setAction(MANAGER_NAME + ".broadcast.PLAYLIST_LOADED");
		            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// currentPlaylist is set before the broadcast so receivers calling
		            	// getCurrentPlaylist see the new playlist.
		            	currentPlaylist = pl;
		            	broadcast.putExtra(FILENAME, fname);
				        broadcast.putExtra(PLAYLIST_ID, pl.id);				        
						broadcaster.sendBroadcast(broadcast);
		            }
		            return;
            	} else {        		
					Intent broadcast = new Intent();		
		        	broadcast.setAction(MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	// This is STALE, NOT_FOUND or ERROR_LOADING.
		        	broadcast.putExtra(STATUS, status.name());
		        	broadcast.putExtra(FILENAME, fname);
		        	broadcaster.sendBroadcast(broadcast);
		        	return;
            	}
            	
	        } else if (EXPAND.equals(action)) {            	
	            
	    		// Expansion works on currentPlaylist, so it fails with ERROR_EXPANDING when no
	    		// playlist has been loaded or set.
	    		setStatus(PlaylistStatus.EXPANDING);
	        		       
	            Playlist playlist = currentPlaylist;
	            if (playlist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	            	return;
	            }            
	            final String playlistId = playlist.id;

	            // resource ids of the string arrays used for expansion
	            
	            final int files_res_id = intent.getIntExtra(FILES_ID, 0);
	            final int titles_res_id = intent.getIntExtra(TITLES_ID, 0);
	            final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_ID, 0);
	            final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_ID, 0);
	            	            
	            final String filename = intent.getStringExtra(FILENAME);
	            // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is not
	            // empty; a null filename passes this test but savePlaylist then reports
	            // ERROR_SAVING.
	            final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	            
	            Playlist expanded = null;	                       	    		

	            // if cancelled, broadcast an error
	            if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.id);
	        		return;
	            } else if (playlist != null) {

		            final Resources res = getResources();
		            if (res != null) {
		            	
			    		// The expander is stored in the field before addTracks runs so a CANCEL
			    		// arriving during expansion can reach it.
			    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			    		if (expander != null) {

                            // get the resource arrays to use to expand the playlist
							final String[] files = res.getStringArray(files_res_id);
							final String[] titles = res.getStringArray(titles_res_id);
							final String[] descriptions = res.getStringArray(descriptions_res_id);							
							final String[] track_types = res.getStringArray(track_types_res_id);
							
							// pass on the values read from the loaded playlist
							expander.description = playlist.description;		
							expander.artworkUrl = playlist.artworkUrl;
							expander.artist = playlist.artist;
							expander.genre = playlist.genre;
							
							// expand the playlist                            
			    			expanded = expander.addTracks(files, titles, descriptions, track_types).build();
			    		}
		            }
		            
	            }
	            
	            // if cancelled, broadcast an error
	            if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	            	return;                	
	            }

				// if not successful, broadcast an error			
            	if (expanded == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}

            	// If a save follows, savePlaylist moves the status on to SAVING and then SAVED or
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.EXPANDED);

				// let the audio service know about the playlist
            	AudioService.onPlaylistExpanded(expanded);
            	
            	// broadcast the result
            	if (expanded != null) {
		            Intent broadcast = new Intent();
		            broadcast.setAction(MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED");
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // The expanded playlist replaces the loaded one, so a later SAVE writes the
		            // expanded version.
		            currentPlaylist = expanded;
				    broadcast.putExtra(PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(broadcast);
            	}       
            	
            	// save expanded list if asked to
	            if (save) {
			        savePlaylist(expanded, filename);
	            }
					            
				return;                
	           
	        } else if (SAVE.equals(action)) {
	        	
	    		// Saves whatever currentPlaylist holds under the FILENAME extra; savePlaylist
	    		// handles a null playlist or name.
	    		setStatus(PlaylistStatus.SAVING);
	        	
	        	Playlist pl = currentPlaylist;
	        	String fname = intent.getStringExtra(FILENAME);
	        	savePlaylist(pl, fname);
	        	return;
	        	
            } else if (CANCEL.equals(action)) {                                
            	// The cancel work was already done in onStartCommand when the intent arrived.
            	return;                
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * takes effect while a worker job is running; the intent is still passed to super and queued,
     * which brings it to onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
        	
            final String action = intent.getAction();

            if (CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;            		
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
            
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
}

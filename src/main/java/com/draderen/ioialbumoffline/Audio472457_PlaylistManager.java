/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) one request at a time on the worker thread of an IntentService, picking the job from the
 * intent action. Each step writes a status into SharedPreferences, which the static helpers read
 * back so other components can poll progress. Outcomes go out as local broadcasts. LOAD and EXPAND
 * replace the shared static current playlist, and EXPAND and SAVE read it, so a LOAD must succeed
 * first. A CANCEL intent is caught in onStartCommand and sets flags the worker checks.
 */
package com.draderen.ioialbumoffline;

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
 * An IntentService subclass for managing playlist files. (Loading, expanding, saving.)
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
     * on the main thread to cancel running work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status written to SharedPreferences; broadcastError and onDestroy read this
     * copy instead of the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance while the process lives and is shared by
     * LOAD, EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    
    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }
    
    /**
     * Actions are this prefix plus a suffix such as "action.LOAD"; broadcasts use "broadcast."
     * suffixes.
     */
    public static String getActionPrefix() {
		return "com.example.ioialbumoffline.Audio472457.PlaylistManager.";
	}
    
    /**
     * Reads the persisted status, so the answer reflects the last status written even when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper c){
    	return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c){
    	PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a playlist from this intent
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename){
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", 
    			null, 
    			context, 
    			Audio472457_PlaylistManager.class);
    	intent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c){
    	PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist p){
    	currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    /**
     * The preferences name must match the one in setStatus. An absent key gives UNKNOWN; a stored
     * name that is no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
    	String SHARED_PREFS_KEY = "com.example.ioialbumoffline.Audio472457.PlaylistManager";
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if(settings!=null){
			if(settings.contains("STATUS")){
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
    }
    
    /**
     * Returns the playlist only on a fresh, successful load and null otherwise, with the reason
     * left in the status. The loader goes into the field so a CANCEL arriving mid-load can mark it
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if(loader != null){
        	try{
        		// Taken before the load, so age is measured from when loading began.
        		long timeNowMilliseconds = System.currentTimeMillis();
        		loader.load(this, filename);
        		// On cancel the status is left to the caller; a failure is ERROR_LOADING. Both
        		// return null.
        		if(loader.isCancelled() || loader.isFailed()){
        			// cancelled or failed.
        			if(loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        		} else {
        			// only return a non-stale playlist
        			long age = timeNowMilliseconds - loader.lastUpdatedMillis;
        			// Example: maxAge 86,400,000 and a playlist last updated 100,000,000 ms before
        			// now gives age above the limit, so STALE; a negative age (timestamp in the
        			// future) is also STALE.
        			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)){
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				// load was successful, return playlist
        				playlist = loader.createPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService is told before onHandleIntent sends its PLAYLIST_LOADED
        				// broadcast.
        				AudioService.onPlaylistLoaded(playlist);
        			}
        		}
	        }
	        catch (FileNotFoundException e1){
	        	// This catch must stay before the IOException one, since FileNotFoundException is
	        	// its subclass.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e1){
	        	e1.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
	}
    
    /**
     * A null playlist, null filename or empty filename fails at once with ERROR_SAVING; otherwise
     * ends in SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
		if((playlist == null) || (filename == null) || ("".equals(filename))){
    		// can't save, just return
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	// While the status is SAVING, onDestroy leaves the loader alone so an interrupted service
    	// does not mark the save cancelled.
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null){
		    try {
		    	loader.save(this, filename);
		    	
		    	setStatus(PlaylistStatus.SAVED);
		    	Intent localIntent = new Intent();
				localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
		    	broadcastManager.sendBroadcast(localIntent);
		    	
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
    }
    
    /**
     * commit writes synchronously, so once this returns other components calling readStatus see
     * the new value.
     */
    private void setStatus(PlaylistStatus status){
    	String SHARED_PREFS_KEY = "com.example.ioialbumoffline.Audio472457.PlaylistManager";
    	
    	this.status = status;
    	SharedPreferences settings = getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
		if(settings!=null){
			SharedPreferences.Editor editor = settings.edit();
			if(editor!=null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Sends the in-memory status, so callers set the failure status first. Filename and playlist
     * id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null){
			localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
		}
    	if(playlistId!=null){
    		localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcastManager.sendBroadcast(localIntent);
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
        // A save in progress is skipped here; only a loader still loading or saving under another
        // status is marked cancelled.
        if(!(status == PlaylistStatus.SAVING) && (loader != null)
        		&& (loader.isLoading() || loader.isSaving())){
        	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if((expander != null)
        		&& (expander.isPreparing() || expander.isExpanding())){
        	expander.cancel();
        }
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled one after another on the IntentService worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ((getActionPrefix() + "action.LOAD").equals(action)){
            	// Written first so isLoadingOrExpanding is true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME");
                // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent carries no
                // max-age extra.
                int days = 1;
                long maxAgeMilliseconds = days * 24 * 60 * 60 * 1000;
                maxAgeMilliseconds = intent.getLongExtra("com.example.ioialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
            	
            	if ((filename == null) || ("".equals(filename))){
            		// can't load, just return
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	Playlist localPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
            	
            	// Checked after loading, so a cancel overrides whatever status loadPlaylist set,
            	// even after a successful load.
            	if(cancelled || 
            			(loader!=null && loader.isCancelled()) || 
            			(expander!=null && expander.isCancelled())){
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
            	
            	if(localPlaylist==null){
            		Intent localIntent = new Intent();
                	localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status here is STALE, NOT_FOUND or ERROR_LOADING.
                	localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.STATUS", status.name());
    				localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    return;
            	}
            	
                if ((filename!=null) && (localPlaylist != null)){
                	Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist get the
					// new playlist.
					setCurrentPlaylist(localPlaylist);
					localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)){
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion builds on the playlist stored by an earlier LOAD or EXPAND.
            	Playlist playlist = getCurrentPlaylist();
            	if(playlist==null){
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	String playlistId = playlist.id;
            	// A missing extra reads as 0, which getStringArray rejects with
            	// Resources.NotFoundException, so each of the four resource ids must be supplied.
            	int filesResId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.example.ioialbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String filename = intent.getStringExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME");
            	// A null filename passes this test: with the flag set, savePlaylist then receives
            	// null and reports ERROR_SAVING.
            	boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.ioialbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	
            	Resources resources;
                Playlist expandedPlaylist;
                
                expandedPlaylist = null;
                if(cancelled){
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
                } else if(playlist != null) {
                    resources = getResources();
                    if(resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if(expander != null) {
                        	String[] aFiles = resources.getStringArray(filesResId);
                        	String[] aTitles = resources.getStringArray(titlesResId);
                        	String[] aDescriptions = resources.getStringArray(descriptionsResId);
                        	String[] aTrackTypes = resources.getStringArray(trackTypesResId);
                        	
                        	expander.description = playlist.description;
                        	expander.artworkUrl = playlist.artworkUrl;
                        	expander.artist = playlist.artist;
                        	expander.genre = playlist.genre;
                        	// The expander takes the id and title from the current playlist and
                        	// copies its other metadata, then adds the four arrays as tracks.
                        	expandedPlaylist = expander.addTracks(aFiles, aTitles, aDescriptions, aTrackTypes).build();
                        }
                    }
                }
                
                // Catches a CANCEL that arrived while tracks were being added.
                if(expander!=null && expander.isCancelled()){
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }
                
            	if(expandedPlaylist != null){
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		
            		if((expandedPlaylist != null)){
                    	Intent localIntent = new Intent();
                    	localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The expanded playlist replaces the current one, so a later SAVE writes
                    	// the expanded version.
                    	setCurrentPlaylist(expandedPlaylist);
                    	localIntent.putExtra("com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
            		
            		if(savePlaylistAfterExpanding){
	            		// The save's own status (SAVED or ERROR_SAVING) then overwrites EXPANDED
	            		// in the stored status.
	            		savePlaylist(expandedPlaylist, filename);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)){
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist LOAD or EXPAND last stored; savePlaylist sets SAVING
            	// again when its inputs are valid.
            	savePlaylist(getCurrentPlaylist(),intent.getStringExtra("com.example.ioialbumoffline.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a CANCEL reaches work already
    	// running in onHandleIntent instead of waiting behind it.
    	if(intent!=null){
	    	if( (getActionPrefix() + "action.CANCEL").equals(intent.getAction())){
	    		cancelled = true;
	        	if(loader != null){
	        		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	}
	        	if(expander != null){
	            	expander.cancel();
	        	}
	        	// Asks the service to stop, which leads to onDestroy and its own cancellation of
	        	// loader and expander.
	        	stopSelf();
	    	}
    	}
    	// The CANCEL intent is still queued here, but it matches no action branch in
    	// onHandleIntent, so nothing more is done with it.
    	return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Loads, expands and saves one shared playlist in answer to LOAD, EXPAND, SAVE and CANCEL intents,
 * reporting each outcome as a local broadcast. onHandleIntent does the work on the service's
 * worker thread, one intent at a time in the order they arrive. CANCEL is caught in onStartCommand
 * on the main thread, where it sets volatile flags that the worker checks after loading or
 * expanding. Every call to setStatus stores a PlaylistStatus both in a field and in shared
 * preferences, so the static helpers can query progress from other components, and error
 * broadcasts carry that status. A loaded or expanded playlist is kept in a static field that
 * clients read through getCurrentPlaylist.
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
 * Manages the loading, expanding (if necessary) and 
 * saving of a single playlist at a time (per Intent).
 * 
 * Local Broadcasts intents are emitted for the Intents processed,
 * and are Received by local objects, if they've been registered to
 * do so.
 * 
 */
public class Audio471013_PlaylistManager extends IntentService
{
    /** local broadcaster constant */
    public static String getActionPrefix() { return "com.draderen.ioialbumoffline.Audio471013.PlaylistManager."; }
    
    // shared preferences holding the last status
    private static final String preferencesName = "com.draderen.ioialbumoffline.Audio471013.PlaylistManager";
    /**
     * Stores the name of a PlaylistStatus constant, which readStatus turns back into the enum.
     */
    private static final String preferenceStatus = "STATUS";
    
    // default maximum age of a loaded playlist: one day
    private static final long defaultMaxAgeMillisecs = 86400000L;
    
    // service intent constants
    private static final String actionPlaylistManagerPrefix = "com.draderen.ioialbumoffline.Audio471013.PlaylistManager.action.";
    private static final String actionLoadPlaylist = actionPlaylistManagerPrefix + "LOAD";
    private static final String actionExpandPlaylist = actionPlaylistManagerPrefix + "EXPAND";
    private static final String actionSavePlaylist = actionPlaylistManagerPrefix + "SAVE";
    private static final String actionCancel = actionPlaylistManagerPrefix + "CANCEL";
    
    // service intent extra value constants
    private static final String extraValueResponsePrefix = "com.example.ioialbumoffline.PlaylistManager.extra.";
    private static final String extraValueMaxAgeMillisecs = extraValueResponsePrefix + "MAX_AGE_MILLISECS";
    private static final String extraValueFilesResId = extraValueResponsePrefix + "FILES_RES_ID";
    private static final String extraValueTitlesResId = extraValueResponsePrefix + "TITLES_RES_ID";
    private static final String extraValueDescriptionsResId = extraValueResponsePrefix + "DESCRIPTIONS_RES_ID";
    private static final String extraValueTrackTypesResId = extraValueResponsePrefix + "TRACK_TYPES_RES_ID";
    private static final String extraValueSaveAfterExpanding = extraValueResponsePrefix + "SAVE_AFTER_EXPANDING";
    
    // bundle extra value constants
    private static final String extraValueResponse = extraValueResponsePrefix + "STATUS";
    private static final String extraValueFilename = extraValueResponsePrefix + "FILENAME";
    private static final String extraValuePlaylistId = extraValueResponsePrefix + "PLAYLIST_ID";

    // broadcaster intent constants
    private static final String intentBroadcasterPrefix = "com.draderen.ioialbumoffline.Audio471013.PlaylistManager.broadcast.";
    private static final String broadcastPlaylistLoaded = intentBroadcasterPrefix + "PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded = intentBroadcasterPrefix + "PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistExpanded = intentBroadcasterPrefix + "PLAYLIST_EXPANDED";
    private static final String broadcastPlaylistSaved = intentBroadcasterPrefix + "PLAYLIST_SAVED";
    private static final String broadcastError = intentBroadcasterPrefix + "ERROR";

    // local objects
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy read them on the
     * main thread while the worker thread assigns them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    /**
     * Kept in memory as well as in preferences so that broadcastError and the not-loaded broadcast
     * can send the status without reading it back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // the playlist shared between the processed intents and the clients
    private static Playlist currentPlaylist;
    
    /**
     * Initialises a new Intent to load the required playlist.
     * @param filename The filename to load the playlist from.
     * @return The Intent to start this service with.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component makes the intent start this service, and the action selects the
        // LOAD branch of onHandleIntent.
        Intent intent = new Intent(actionLoadPlaylist, null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(extraValueFilename, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Only a missing extra falls
        // back to the one-day default.
        intent.putExtra(extraValueMaxAgeMillisecs, 0L);
        
        return intent;
    }
    
    public Audio471013_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio471013_PlaylistManager");
    }

    
    /**
     * @param filename Filename of the playlist.
     * @param maxAgeMillisecs The maximum allowed age of the playlist.
     * @return The loaded Playlist, if it loaded, <code>null</code> otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns null on failure, cancellation, staleness or a missing file, leaving the reason
        // in status (a cancelled load leaves it unchanged). The caller tells these cases apart
        // through that field and the loader's state.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) 
            return playlist;
        
        try 
        {
            // The time is taken before the load, so the time spent loading does not count toward
            // the age.
            long now = System.currentTimeMillis();
            
            loader.load(this, filename);
            // A failed load is recorded as ERROR_LOADING; a cancelled one is left to the caller.
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) 
                return playlist;
            
            // check age is ok
            long ageMillisecs = now - loader.lastUpdatedMillis;
            // A last update in the future also counts as stale. With the one-day default, a
            // playlist last updated two days ago has an age of 172800000, which is more than
            // 86400000, so the result is STALE.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // store the playlist for on-demand access
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(preferenceStatus)) {
            // valueOf needs the exact constant name, which setStatus always writes.
            status = PlaylistStatus.valueOf(settings.getString(preferenceStatus, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }
    
    // called after the Intent has been processed
    @Override
    public void onDestroy() 
    {
        // A loader that is saving is left alone while status is SAVING, so an unfinished save is
        // not marked cancelled when the service stops.
        if ( status != PlaylistStatus.SAVING && 
                loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
        if (expander != null && (expander.isPreparing() || expander.isExpanding() ) ) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    // called before onStartCommand() and onHandleIntent()
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) 
            return;
        
        final String action = intent.getAction(); 
        
        // load the playlist
        if (actionLoadPlaylist.equals(action))
        {
            // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(extraValueFilename);
            long maxAgeMillisecs = intent.getLongExtra(extraValueMaxAgeMillisecs, defaultMaxAgeMillisecs);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);
            
            // stop if the service, the loader or the expander has been cancelled
            if ( cancelled || ( loader != null && loader.isCancelled() ) ||
                ( expander != null && expander.isCancelled() ) ) 
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            
            if (playlist == null) 
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcastPlaylistNotLoaded);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING, depending on how loadPlaylist
                // returned.
                broadcastIntent.putExtra(extraValueResponse, status.name());
                broadcastIntent.putExtra(extraValueFilename, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            
            // store the current playlist in memory
            if (playlist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(broadcastPlaylistLoaded);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(extraValueFilename, filename);
                broadcastIntent.putExtra(extraValuePlaylistId, playlist.id);
                
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        
        // expand the playlist 
        else if (actionExpandPlaylist.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            Playlist oldPlaylist = Audio471013_PlaylistManager.getCurrentPlaylist();
            int filesResId
            , titlesResId
            , descriptionsResId
            , trackTypesResId 
            ;
            if (oldPlaylist != null)
            {
                // A missing extra gives id 0. All four ids must name string-array resources, or
                // getStringArray throws Resources.NotFoundException.
                filesResId = intent.getIntExtra(extraValueFilesResId, 0);
                titlesResId = intent.getIntExtra(extraValueTitlesResId, 0);
                descriptionsResId = intent.getIntExtra(extraValueDescriptionsResId, 0);
                trackTypesResId = intent.getIntExtra(extraValueTrackTypesResId, 0);

                String filename = intent.getStringExtra(extraValueFilename);
                // The result is saved only when the flag is set and the filename is not empty.
                // savePlaylist itself reports ERROR_SAVING for a null filename.
                boolean saveAfterExpanding = !"".equals(filename) && 
                        intent.getBooleanExtra(extraValueSaveAfterExpanding, false);
                
                // expand playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The new playlist gets the old one's id, title and metadata, but not its
                        // track list. Its tracks come from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                                
                            expander.description = oldPlaylist.description;
                            expander.artworkUrl = oldPlaylist.artworkUrl;
                            expander.artist = oldPlaylist.artist;
                            expander.genre = oldPlaylist.genre;
                            
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            
                // The expander may have been cancelled from the main thread during addTracks or
                // build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                    return;
                }
                
                if (newPlaylist != null) 
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // let the service know the playlist has been expanded
                    AudioService.onPlaylistExpanded(newPlaylist);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastPlaylistExpanded);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers read the expanded playlist.
                    Audio471013_PlaylistManager.setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra(extraValuePlaylistId, newPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    // save if required
                    if (saveAfterExpanding) {
                        // Saving runs on this same worker thread after the expanded broadcast, so
                        // a SAVED or error broadcast follows it.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        
        // save playlist contents
        else if (actionSavePlaylist.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is stored now, which may be null before any load;
            // savePlaylist then reports ERROR_SAVING.
            Playlist currentPlaylist = Audio471013_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(extraValueFilename);
            savePlaylist(currentPlaylist, filename);
        }
        
        // cancelling is handled in onStartCommand()
        else if (actionCancel.equals(action)) {
            
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued. This lets a cancel take effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null && actionCancel.equals(action))
        {
            // Sets the flag and the loader and expander states that onHandleIntent checks once the
            // current load or expansion returns.
            cancelled = true;
            
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            
            if (expander != null)
                expander.cancel();
            
            stopSelf();
        }
        
        // The cancel intent is still queued, and the CANCEL branch of onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist currentPlaylist, String filename)
    {
        // save the current playlist
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        
        // Setting SAVING again covers the expand path, where status was EXPANDED, and keeps
        // onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader, so a later cancel or onDestroy acts on the save rather than on an
        // earlier load.
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader == null) 
            return;
        
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastPlaylistSaved);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(extraValueFilename, filename);
            
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a readStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (settings == null) 
            return;
        
        SharedPreferences.Editor e = settings.edit();
        if (e != null) 
        {
            e.putString(preferenceStatus, status.name());
            e.commit();
        }
    }
    
    /**
     * Sends the current status as the response, so callers must call setStatus before this to
     * report the right error.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraValueResponse, status.name());
        
        if (filename != null) 
            broadcastIntent.putExtra(extraValueFilename, filename);
        if (playlistId != null) 
            broadcastIntent.putExtra(extraValuePlaylistId, playlistId);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

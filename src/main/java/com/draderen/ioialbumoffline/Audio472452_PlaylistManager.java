/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through in-process local broadcasts. onHandleIntent dispatches on the intent action: a
 * load reads a saved file and can reject it as stale, an expand builds a new playlist from the
 * current one plus four resource string arrays, and a save writes the current playlist to a file.
 * The last loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Every status change is also written to shared preferences, so the static
 * isLoading, isSaving and isExpanding checks work without a service instance. A cancel intent is
 * handled in onStartCommand so that it can reach a job that is already running.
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

public class Audio472452_PlaylistManager
    extends IntentService
{

    /**
     * Returned by getActionPrefix so callers can match the action strings below by prefix.
     */
    private static final String ACTION_PREFIX = "com.example.ioialbumoffline.Audio472452.PlaylistManager.";
    private static final String ACTION_LOAD = "com.example.ioialbumoffline.Audio472452.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.ioialbumoffline.Audio472452.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.ioialbumoffline.Audio472452.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.ioialbumoffline.Audio472452.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.example.ioialbumoffline.Audio472452.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.ioialbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.ioialbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.ioialbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.ioialbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys shared by the request intents and the result broadcasts. EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    private static final String EXTRA_STATUS = "com.example.ioialbumoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.example.ioialbumoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.ioialbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.ioialbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.ioialbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.ioialbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.ioialbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.ioialbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.ioialbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file in which setStatus stores the status name under STATUS_PREF and readStatus
     * reads it back.
     */
    private static final String STATUS_PREFS = "com.example.ioialbumoffline.Audio472452.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Used only when a load intent has no max-age extra. createLoadIntent always sets 0, which
     * turns the staleness check off.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;
    /**
     * Static, so it is shared by every service instance and still there after the service is
     * destroyed, as long as the process lives. It is replaced after each successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name as the reason.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, which is why it and
     * the job fields below are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, so it is ready before the first intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio472452_PlaylistManager()
    {
        super("Audio472452_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its saved timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or the file is missing. Apart from
     * cancel, status records the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Kept in a field so onStartCommand and onDestroy can mark this load cancelled from
        // another thread.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist;
        if(playlistLoader == null)
        {
            playlist = null;
        } else
        {
            playlist = null;
            try
            {
                // Taken before load, so a slow load cannot make the file look older than it was
                // when the request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return null;
                // Example: maxAge 86400000 and a file saved 25 hours ago gives age = 90000000,
                // which is greater than maxAge, so the result is STALE. A negative age means the
                // saved timestamp is later than now, and that is also treated as stale.
                long age = now - playlistLoader.lastUpdatedMillis;
                // A max age of zero or less skips the check entirely.
                if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is created only after the failure, cancel and age checks have all
                // passed, and only then is FRESH recorded.
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e)
            {
                // Becomes the reason sent in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the first setStatus on
     * a fresh install.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        SharedPreferences sharedpreferences;
        PlaylistStatus playliststatus;
        playliststatus = PlaylistStatus.UNKNOWN;
        sharedpreferences = contextwrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        // The stored string is the enum name written by setStatus, so valueOf turns it back into
        // the same constant.
        if(sharedpreferences != null && sharedpreferences.contains(STATUS_PREF))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that a later save or expand will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Both a null playlist and a null or empty filename end in ERROR_SAVING plus an error
     * broadcast. The same happens when the loader throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so a cancel or onDestroy can see the running save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                // The saved broadcast is sent only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        // Any early exit above, apart from a successful save, reaches this point. broadcastError
        // then sends ERROR_SAVING as the status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first and then persists the same name, so readStatus in other
     * components agrees with this instance.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(STATUS_PREF, playliststatus.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread during job handling.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status rather than the field, so they work from any
     * component.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well as loading, because an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not marked cancelled when the recorded status is SAVING, so a
        // write in progress is left to run.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isExpanding()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can pass null when the service is restarted without a pending intent.
        if(intent == null)
            return;
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to DEFAULT_MAX_AGE only when the extra is absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Returns null for stale, missing, failed or cancelled loads. Apart from a cancel,
            // status already holds the reason at that point.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel is checked before the result, so a playlist that finished loading is still
            // dropped if a cancel arrived.
            if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast is sent, so receivers that call getCurrentPlaylist get
                // the new playlist.
                currentPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loaded);
                return;
            }
            Intent notLoaded = new Intent();
            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The reason is STALE, NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
            notLoaded.putExtra(EXTRA_STATUS, status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoaded);
            return;
        }
        if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs an existing playlist, normally one from an earlier load. Its id and
            // metadata carry over to the result.
            Playlist source = currentPlaylist;
            if(source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            boolean saveAfterExpanding = false;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save is requested only by the boolean extra. A missing filename still sets the
            // flag, and savePlaylist then reports ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                saveAfterExpanding = true;
            Playlist playlist = null;
            // Checked before any resources are read, so a cancel that arrived while this intent
            // was queued skips the work.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // Kept in a field so a cancel from onStartCommand or onDestroy can call cancel
                    // on this expander while addTracks runs.
                    playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                    if(playlistExpander != null)
                    {
                        // Each resource id defaults to 0 when its extra is missing. The four
                        // arrays are passed to addTracks in the same order.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies the source metadata so the expanded playlist keeps the same
                        // description, artwork, artist and genre.
                        playlistExpander.description = source.description;
                        playlistExpander.artworkUrl = source.artworkUrl;
                        playlistExpander.artist = source.artist;
                        playlistExpander.genre = source.genre;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks wins over any playlist that build returned.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(playlist != null)
            {
                // EXPANDED is recorded and AudioService is notified before currentPlaylist changes
                // and the broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent expanded = new Intent();
                expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expanded);
                // The save runs only after the expanded broadcast. It writes the new playlist and
                // leaves SAVED or ERROR_SAVING as the final status.
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if(ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again. Setting it here also covers the early error path for
            // a null playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread right away, while onHandleIntent may still be busy with an
        // earlier intent on the worker thread. That is why a cancel flags the running loader and
        // expander directly.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // Stops the service once the intents already queued have been handled, which ends in
            // onDestroy.
            stopSelf();
        }
        // A cancel intent is queued as well, and onHandleIntent then ignores it because none of
        // its action checks match.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Plays one track at a time and keeps loaded playlists in a static map that all instances share.
 * play releases any earlier player, keeps the listener, and prepares a new MediaPlayer
 * asynchronously. onPrepared starts playback and reports success. onError and any failure during
 * setup go through fail, which releases the player and reports an error code followed by a failed
 * result. Callbacks always go to the listener from the latest play call.
 */
package com.draderen.ioialbumoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player: a bound service with one MediaPlayer. It also keeps the playlists that the playlist
 * services load.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Static and keyed by playlist id, so putting a playlist with an id already present replaces
     * the earlier one.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();
    private MediaPlayer player;
    private DataListener listener;

    /**
     * Stores a loaded playlist for on-demand access.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    /**
     * Keeps the expanded playlist in place of its stub.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Plays the file; the listener hears onResult when it plays, or onError (-1: it cannot be
     * opened, -3: the player failed) and then a failed onResult.
     */
    void play(String path, DataListener listener) {
        // Releasing first stops any track already playing before the new player is made.
        release();
        this.listener = listener;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(path);
            // Returns at once; the outcome arrives later through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_open, path), -1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        listener.onResult(new AudioResult(true));
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.unable_to_play, what), -3);
        // Returning true tells MediaPlayer that the error has been handled.
        return true;
    }

    private void fail(String message, int code) {
        // The player is released before the listener hears of the failure.
        release();
        listener.onError(message, code);
        listener.onResult(new AudioResult(false));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}

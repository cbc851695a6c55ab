/*
 * Binds the shared album screen to album 472452. The constructor supplies the album id and its
 * resource ids. Each hook either forwards to a static method of Audio472452_PlaylistManager or
 * wraps this activity and the tapped item in a new Audio472452 helper.
 */
package com.draderen.ioialbumoffline;

import android.content.Intent;

/**
 * The album screen of album 472452.
 */
public class Audio472452 extends AudioAlbumActivity {
    public Audio472452() {
        // The four array ids must stay in the order files, titles, descriptions, track types,
        // because the expand request reads them as trackArrays[0] to trackArrays[3].
        super("472452", new int[] { R.array.files_472452, R.array.titles_472452, R.array.descriptions_472452,
                R.array.track_types_472452 }, R.string.title_472452, R.string.description_472452);
    }

    @Override
    String actionPrefix() {
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472452_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        // The answer decides whether onDestroy sends a cancel request to
        // Audio472452_PlaylistManager.
        return Audio472452_PlaylistManager.isLoading(this);
    }

    @Override
    DataListener dataListener(AudioItem item) {
        return new Audio472452ResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472452TrackInfoCallback(this, item);
    }

    @Override
    Runnable detailsRunnable(AudioItem item) {
        return new Audio472452ShowTrackTask(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audio472452ToastTask(this);
    }
}

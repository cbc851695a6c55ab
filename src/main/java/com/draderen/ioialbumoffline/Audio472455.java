/*
 * Binds the shared album screen to album 472455. The constructor supplies the album id and its
 * resource ids. Each hook either forwards to a static method of Audio472455_PlaylistManager or
 * wraps this activity and the tapped item in a new Audio472455 helper.
 */
package com.draderen.ioialbumoffline;

import android.content.Intent;

/**
 * The album screen of album 472455.
 */
public class Audio472455 extends AudioAlbumActivity {
    public Audio472455() {
        // The four array ids must stay in the order files, titles, descriptions, track types,
        // because the expand request reads them as trackArrays[0] to trackArrays[3].
        super("472455", new int[] { R.array.files_472455, R.array.titles_472455, R.array.descriptions_472455,
                R.array.track_types_472455 }, R.string.title_472455, R.string.description_472455);
    }

    @Override
    String actionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472455_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        // Expanding also counts as busy, so onDestroy sends a cancel while an expansion is still
        // running.
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    DataListener dataListener(AudioItem item) {
        return new Audio472455ResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472455TrackInfoCallback(this, item);
    }

    @Override
    Runnable detailsRunnable(AudioItem item) {
        return new Audio472455ShowTrackTask(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audio472455ToastTask(this);
    }
}

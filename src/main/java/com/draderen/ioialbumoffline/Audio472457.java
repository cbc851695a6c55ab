/*
 * Binds the shared album screen to album 472457. The constructor supplies the album id and its
 * resource ids. Each hook either forwards to a static method of Audio472457_PlaylistManager or
 * wraps this activity and the tapped item in a new Audio472457 helper.
 */
package com.draderen.ioialbumoffline;

import android.content.Intent;

/**
 * The album screen of album 472457.
 */
public class Audio472457 extends AudioAlbumActivity {
    public Audio472457() {
        // The four array ids must stay in the order files, titles, descriptions, track types,
        // because the expand request reads them as trackArrays[0] to trackArrays[3].
        super("472457", new int[] { R.array.files_472457, R.array.titles_472457, R.array.descriptions_472457,
                R.array.track_types_472457 }, R.string.title_472457, R.string.description_472457);
    }

    @Override
    String actionPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472457_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        // Expanding also counts as busy, so onDestroy sends a cancel while an expansion is still
        // running.
        return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    DataListener dataListener(AudioItem item) {
        return new Audio472457ResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472457TrackInfoCallback(this, item);
    }

    @Override
    Runnable detailsRunnable(AudioItem item) {
        return new Audio472457ShowTrackTask(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audio472457ToastTask(this);
    }
}

/*
 * Binds the shared album screen to album 471013. The constructor supplies the album id and its
 * resource ids. Each hook either forwards to a static method of Audio471013_PlaylistManager or
 * wraps this activity and the tapped item in a new Audio471013 helper.
 */
package com.draderen.ioialbumoffline;

import android.content.Intent;

/**
 * The album screen of album 471013.
 */
public class Audio471013 extends AudioAlbumActivity {
    public Audio471013() {
        // The four array ids must stay in the order files, titles, descriptions, track types,
        // because the expand request reads them as trackArrays[0] to trackArrays[3].
        super("471013", new int[] { R.array.files_471013, R.array.titles_471013, R.array.descriptions_471013,
                R.array.track_types_471013 }, R.string.title_471013, R.string.description_471013);
    }

    @Override
    String actionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio471013_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        // Expanding also counts as busy, so onDestroy sends a cancel while an expansion is still
        // running.
        return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    DataListener dataListener(AudioItem item) {
        return new Audio471013ResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio471013TrackInfoCallback(this, item);
    }

    @Override
    Runnable detailsRunnable(AudioItem item) {
        return new Audio471013ShowTrackTask(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audio471013ToastTask(this);
    }
}

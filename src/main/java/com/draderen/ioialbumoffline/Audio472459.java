/*
 * Binds the shared album screen to album 472459. The constructor supplies the album id and its
 * resource ids. Each hook either forwards to a static method of Audio472459_PlaylistManager or
 * wraps this activity and the tapped item in a new Audio472459 helper.
 */
package com.draderen.ioialbumoffline;

import android.content.Intent;

/**
 * The album screen of album 472459.
 */
public class Audio472459 extends AudioAlbumActivity {
    public Audio472459() {
        // The four array ids must stay in the order files, titles, descriptions, track types,
        // because the expand request reads them as trackArrays[0] to trackArrays[3].
        super("472459", new int[] { R.array.files_472459, R.array.titles_472459, R.array.descriptions_472459,
                R.array.track_types_472459 }, R.string.title_472459, R.string.description_472459);
    }

    @Override
    String actionPrefix() {
        // The returned prefix starts every playlist action and broadcast name, so it must match
        // what Audio472459_PlaylistManager sends.
        return Audio472459_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472459_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    DataListener dataListener(AudioItem item) {
        return new Audio472459ResultListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio472459TrackInfoCallback(this, item);
    }

    @Override
    Runnable detailsRunnable(AudioItem item) {
        return new Audio472459ShowTrackTask(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new Audio472459ToastTask(this);
    }
}

/*
 * Binds the shared album screen to album 472461. The constructor supplies the album id and its
 * resource ids. The playlist hooks forward to static methods of Audio472461_PlaylistManager. The
 * helper hooks construct ItemDataListener, ItemTrackInfoCallback, ItemDialogRunnable and
 * FailureToastRunnable around this activity.
 */
package com.draderen.ioialbumoffline;

import android.content.Intent;

/**
 * The album screen of album 472461.
 */
public class Audio472461 extends AudioAlbumActivity {
    public Audio472461() {
        // The four array ids must stay in the order files, titles, descriptions, track types,
        // because the expand request reads them as trackArrays[0] to trackArrays[3].
        super("472461", new int[] { R.array.files_472461, R.array.titles_472461, R.array.descriptions_472461,
                R.array.track_types_472461 }, R.string.title_472461, R.string.description_472461);
    }

    @Override
    String actionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistService() {
        return Audio472461_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoading() {
        // The answer decides whether onDestroy sends a cancel request to
        // Audio472461_PlaylistManager.
        return Audio472461_PlaylistManager.isLoading(this);
    }

    @Override
    DataListener dataListener(AudioItem item) {
        return new ItemDataListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable detailsRunnable(AudioItem item) {
        return new ItemDialogRunnable(this, item);
    }

    @Override
    Runnable failureRunnable() {
        return new FailureToastRunnable(this);
    }
}

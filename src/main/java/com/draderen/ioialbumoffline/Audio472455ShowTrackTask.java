/*
 * Runs directly on the UI thread from showDetails when the track is not in the cache. No metadata
 * read takes place, and dialog 3 was not shown for this request.
 */
package com.draderen.ioialbumoffline;

/**
 * Fallback used when no track info is available: shows dialog 2 with only title and path filled.
 */
final class Audio472455ShowTrackTask implements Runnable
{
    final Audio472455 audio;
    final AudioItem item;

    Audio472455ShowTrackTask(Audio472455 audio472455, AudioItem audioitem)
    {
        this.audio = audio472455;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.onTrackInfoFinished();
        this.audio.prepareDetailsDialog();
        this.audio.detailsTitle = this.item.title;
        this.audio.detailsArtist = "";
        this.audio.detailsAlbum = "";
        this.audio.detailsGenre = "";
        this.audio.detailsComment = "";
        this.audio.detailsPath = this.item.path;
        // This rebuilds detailsText. Dialog 2 was already dropped above, so showDialog(2) creates
        // it from this new text.
        this.audio.applyDetails();
        this.audio.detailsRequested = true;
        this.audio.showDialog(2);
    }
}

/*
 * Runs on the UI thread with the tags read from the cached file. Title and path come from the item
 * this callback was created for.
 */
package com.draderen.ioialbumoffline;

/**
 * Fills the info fields from the fetched track info, then replaces dialog 3 with dialog 2.
 */
final class Audio472455TrackInfoCallback implements TrackInfoCallback
{
    final Audio472455 audio;
    final AudioItem item;

    Audio472455TrackInfoCallback(Audio472455 audio472455, AudioItem audioitem)
    {
        this.audio = audio472455;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.audio.removeDialog(3);
        // Clears the activity's reader thread reference, since the thread has delivered its
        // result.
        this.audio.onTrackInfoFinished();
        this.audio.detailsTitle = this.item.title;
        // A null result blanks artist, album and genre instead of keeping values from a previous
        // item.
        if(trackinfo != null)
        {
            // A single field may still be null when that tag is absent from the file; applyDetails
            // skips null values.
            this.audio.detailsArtist = trackinfo.artist;
            this.audio.detailsAlbum = trackinfo.album;
            this.audio.detailsGenre = trackinfo.genre;
        } else
        {
            this.audio.detailsArtist = "";
            this.audio.detailsAlbum = "";
            this.audio.detailsGenre = "";
        }
        // No tag is read into the comment, so it is always blank and applyDetails leaves it out.
        this.audio.detailsComment = "";
        this.audio.detailsPath = this.item.path;
        this.audio.applyDetails();
        // Set before showDialog(2) so the dialog is built from the fields that have just been
        // filled.
        this.audio.detailsRequested = true;
        this.audio.prepareDetailsDialog();
        this.audio.showDialog(2);
    }
}

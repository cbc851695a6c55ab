/*
 * Receives, on the UI thread, the tags that showDetails' worker thread read from the cached file.
 * It turns them into the text of dialog 2 for the item captured at creation.
 */
package com.draderen.ioialbumoffline;

final class Audio472452TrackInfoCallback implements TrackInfoCallback
{
    final Audio472452 audio;
    
    final AudioItem item;
    
    Audio472452TrackInfoCallback(final Audio472452 audio, final AudioItem item) {
        this.audio = audio;
        this.item= item;
    }
    
    /**
     * Dialog 3 is removed first. Artist, album and genre become empty strings when info is null.
     * The comment is always cleared before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(3);
        // Drops the activity's reference to the reader thread, whose work is done by now.
        this.audio.onTrackInfoFinished();
        // Title and path always come from the playlist item, never from the file's tags.
        this.audio.detailsTitle = this.item.title;
        if (info != null) {
            // A single field may still be null when the file lacks that tag; applyDetails leaves
            // null values out.
            this.audio.detailsArtist = info.artist;
            this.audio.detailsAlbum = info.album;
            this.audio.detailsGenre = info.genre;
        }
        else {
            this.audio.detailsArtist = "";
            this.audio.detailsAlbum = "";
            this.audio.detailsGenre = "";
        }
        this.audio.detailsComment = "";
        this.audio.detailsPath = this.item.path;
        // Must run before showDialog(2), because onCreateDialog builds the dialog from
        // detailsText.
        this.audio.applyDetails();
        this.audio.detailsRequested = true;
        this.audio.prepareDetailsDialog();
        this.audio.showDialog(2);
    }
}

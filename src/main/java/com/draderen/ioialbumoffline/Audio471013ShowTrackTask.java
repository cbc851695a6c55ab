/*
 * Fills the details fields for a track whose file is not downloaded. showDetails runs it directly
 * on the UI thread instead of reading any metadata.
 */
package com.draderen.ioialbumoffline;

final class Audio471013ShowTrackTask implements Runnable
{
    final Audio471013 audio;
    
    final AudioItem item;
    
    Audio471013ShowTrackTask(final Audio471013 audio, final AudioItem item) {
        this.audio = audio;
        this.item= item;
    }
    
    /**
     * Shows dialog 2 with only title and path. Here prepareDetailsDialog runs before the fields
     * are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.onTrackInfoFinished();
        // This still shows the new text: showDialog(2) creates the dialog only when it runs below,
        // after applyDetails has rebuilt detailsText.
        this.audio.prepareDetailsDialog();
        this.audio.detailsTitle = this.item.title;
        // Blanking these keeps a previous track's values out, and applyDetails leaves empty values
        // out of the text.
        this.audio.detailsArtist = "";
        this.audio.detailsAlbum = "";
        this.audio.detailsGenre = "";
        this.audio.detailsComment = "";
        this.audio.detailsPath = this.item.path;
        this.audio.applyDetails();
        this.audio.detailsRequested = true;
        this.audio.showDialog(2);
    }
}

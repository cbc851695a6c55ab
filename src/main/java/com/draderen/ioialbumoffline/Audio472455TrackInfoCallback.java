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
        this.audio.onTrackInfoFinished();
        Audio472455 audio472455 = this.audio;
        Audio472455 audio472455_1 = this.audio;
        AudioItem audioitem = this.item;
        audio472455_1.detailsTitle = audioitem.title;
        // A null result blanks artist, album and genre instead of keeping values from a previous
        // item.
        if(trackinfo != null)
        {
            audio472455_1.detailsArtist = trackinfo.artist;
            audio472455_1.detailsAlbum = trackinfo.album;
            audio472455_1.detailsGenre = trackinfo.genre;
        } else
        {
            audio472455_1.detailsArtist = "";
            audio472455_1.detailsAlbum = "";
            audio472455_1.detailsGenre = "";
        }
        audio472455_1.detailsComment = "";
        audio472455_1.detailsPath = audioitem.path;
        audio472455.applyDetails();
        // Set before showDialog(2) so the dialog is built from the fields that have just been
        // filled.
        audio472455.detailsRequested = true;
        audio472455.prepareDetailsDialog();
        audio472455.showDialog(2);
    }
}

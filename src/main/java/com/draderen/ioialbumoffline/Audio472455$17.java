package com.draderen.ioialbumoffline;

/**
 * Fills the info fields from the fetched track info, then replaces dialog 3 with dialog 2.
 */
final class Audio472455$17 implements TrackInfoCallback
{
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$17(Audio472455 audio472455, AudioItem audioitem)
    {
        this.audio = audio472455;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.audio.removeDialog(3);
        Audio472455.access$5300(this.audio);
        Audio472455 audio472455 = this.audio;
        Audio472455 audio472455_1 = this.audio;
        AudioItem audioitem = this.item;
        audio472455_1.infoTitle = audioitem.title;
        // A null result blanks artist, album and genre instead of keeping values from a previous
        // item.
        if(trackinfo != null)
        {
            audio472455_1.infoArtist = trackinfo.artist;
            audio472455_1.infoAlbum = trackinfo.album;
            audio472455_1.infoGenre = trackinfo.genre;
        } else
        {
            audio472455_1.infoArtist = "";
            audio472455_1.infoAlbum = "";
            audio472455_1.infoGenre = "";
        }
        audio472455_1.infoComment = "";
        audio472455_1.infoPath = audioitem.path;
        Audio472455.access$5100(audio472455);
        // Set before showDialog(2) so the dialog is built from the fields that have just been
        // filled.
        audio472455.infoReady = true;
        Audio472455.access$5500(audio472455);
        audio472455.showDialog(2);
    }
}

package com.draderen.ioialbumoffline;

/**
 * Fallback used when no track info is available: shows dialog 2 with only title and path filled.
 */
final class Audio472455$18 implements Runnable
{
    final Audio472455 audio;
    final AudioItem item;

    Audio472455$18(Audio472455 audio472455, AudioItem audioitem)
    {
        this.audio = audio472455;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio472455.access$5300(this.audio);
        Audio472455.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        Audio472455 audio472455 = this.audio;
        audio472455.infoArtist = "";
        audio472455.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio472455.access$5100(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}

package com.draderen.ioialbumoffline;

final class Audio472459$17 implements TrackInfoCallback
{
	final Audio472459 outer;
	final AudioItem item;
	Audio472459$17(Audio472459 outerclass, AudioItem i)
	{
		outer = outerclass;
		item = i;
	}
	
    @Override
    public void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before anything else, and dialog 2 is shown only after
        // trackInfoReady is set.
        outer.removeDialog(3);
        Audio472459.access$5300(outer);
        outer.trackTitle = item.title;
        if(info != null)
        {
        	outer.trackArtist = info.artist;
        	outer.trackAlbum = info.album;
        	outer.trackGenre = info.genre;
        } else
        {
        	// With no info, these are cleared so that values from an earlier track never remain.
        	outer.trackArtist = "";
        	outer.trackAlbum = "";
        	outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio472459.access$5100(outer);
        outer.trackInfoReady = true;
        Audio472459.access$5500(outer);
        outer.showDialog(2);
    }
}

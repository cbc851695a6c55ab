package com.draderen.ioialbumoffline;

final class Audio472459$18 implements Runnable
{
	final Audio472459 outer;
	final AudioItem item;
	Audio472459$18( Audio472459 outerclass, AudioItem i)
	{
		outer = outerclass;
		item = i;
	}
	
    @Override
    public void run()
    {
    	// This is the path with no lookup: only the title and location come from the item, and
    	// every other field is cleared.
    	outer.removeDialog(3);
        Audio472459.access$5300(outer);
        Audio472459.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio472459.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}

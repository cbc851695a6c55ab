/*
 * The details path for a track that is not in the cache, run directly on the UI thread by
 * showDetails.
 */
package com.draderen.ioialbumoffline;

final class Audio472459ShowTrackTask implements Runnable
{
	final Audio472459 outer;
	final AudioItem item;
	Audio472459ShowTrackTask( Audio472459 outerclass, AudioItem audioItem)
	{
		outer = outerclass;
		item = audioItem;
	}
	
    @Override
    public void run()
    {
    	// This is the path with no lookup: only the title and path come from the item, and
    	// every other field is cleared.
    	outer.removeDialog(3);
        outer.onTrackInfoFinished();
        // Dropping dialog 2 before the text is rebuilt still shows the new text, because
        // showDialog(2) only creates the dialog after applyDetails.
        outer.prepareDetailsDialog();
        outer.detailsTitle = item.title;
        outer.detailsArtist = "";
        outer.detailsAlbum = "";
        outer.detailsGenre = "";
        outer.detailsComment = "";
        outer.detailsPath = item.path;
        outer.applyDetails();
        outer.detailsRequested = true;
        outer.showDialog(2);
    }
}

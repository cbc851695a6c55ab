/*
 * Runs on the UI thread with the tags the worker thread read from the cached file. It turns them
 * into the text of dialog 2 for the captured item.
 */
package com.draderen.ioialbumoffline;

final class Audio472459TrackInfoCallback implements TrackInfoCallback
{
	final Audio472459 outer;
	final AudioItem item;
	Audio472459TrackInfoCallback(Audio472459 outerclass, AudioItem audioItem)
	{
		outer = outerclass;
		item = audioItem;
	}
	
    @Override
    public void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before anything else, and dialog 2 is shown only after
        // detailsRequested is set.
        outer.removeDialog(3);
        // Clears the activity's reader thread reference, since the thread has delivered its
        // result.
        outer.onTrackInfoFinished();
        outer.detailsTitle = item.title;
        if(info != null)
        {
        	// A single field may still be null when that tag is missing; applyDetails leaves null
        	// values out.
        	outer.detailsArtist = info.artist;
        	outer.detailsAlbum = info.album;
        	outer.detailsGenre = info.genre;
        } else
        {
        	// With no info, these are cleared so that values from an earlier track never remain.
        	outer.detailsArtist = "";
        	outer.detailsAlbum = "";
        	outer.detailsGenre = "";
        }
        outer.detailsComment = "";
        outer.detailsPath = item.path;
        // Must run before showDialog(2), since onCreateDialog takes its message from detailsText.
        outer.applyDetails();
        outer.detailsRequested = true;
        outer.prepareDetailsDialog();
        outer.showDialog(2);
    }
}

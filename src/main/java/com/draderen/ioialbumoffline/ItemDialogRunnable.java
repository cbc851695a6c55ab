/*
 * Fills the outer object's details from the track alone, for use when no track info is available,
 * and then shows dialog 2.
 */
package com.draderen.ioialbumoffline;

/**
 * Used when no track info is available. It fills the same fields with only the title and path, and
 * leaves the rest blank.
 */
final class ItemDialogRunnable implements Runnable {

	final Audio472461 outer;
	final AudioItem item;
	
	ItemDialogRunnable(Audio472461 audio472461, AudioItem ai) {
	    outer = audio472461; item = ai;
	}

	@Override
	public final void run() {   
		
		outer.removeDialog(3);
		outer.onTrackInfoFinished();     	

		// Unlike ItemTrackInfoCallback, this prepares the dialog before the fields are filled and
		// applied.
		outer.prepareDetailsDialog();

        outer.detailsTitle = item.title;    
        
        // no track info available
        outer.detailsArtist = "";
        outer.detailsAlbum = "";
        outer.detailsGenre = "";
        outer.detailsComment = "";
        outer.detailsPath = item.path;
    	outer.applyDetails();

        // Set before showDialog(2), which ItemTrackInfoCallback also does.
        outer.detailsRequested = true;
        outer.showDialog(2);
				
	}
	
}

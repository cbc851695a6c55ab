/*
 * Receives the result of a track info lookup for one track and moves it into the outer object's
 * details fields. A null result counts as no info. The comment is always blank, and the title and
 * path come from the track itself.
 */
package com.draderen.ioialbumoffline;

/**
 * Closes dialog 3, fills the info fields from the track info, then shows dialog 2.
 */
final class ItemTrackInfoCallback implements TrackInfoCallback {

	final Audio472461 outer;
	final AudioItem item;
	
    ItemTrackInfoCallback(Audio472461 audio472461, AudioItem ai) {
        outer = audio472461; item = ai;
    }
    
	@Override
    public final void onTrackInfo(TrackInfo track_info) {

		// These run before any field is set, whether or not track info arrived.
		outer.removeDialog(3);
    	outer.onTrackInfoFinished();  
    	
        outer.detailsTitle = item.title;    
    	// With no track info, artist, album and genre are blank.
    	if (track_info == null) {  
	        outer.detailsArtist = "";
	        outer.detailsAlbum = "";
	        outer.detailsGenre = "";
	    } else {
	        // Values are copied as they are, so a null field in the track info is stored as null,
	        // not as a blank.
	        outer.detailsArtist = track_info.artist;
	        outer.detailsAlbum = track_info.album;
	        outer.detailsGenre = track_info.genre;
	    }  
    	outer.detailsComment = "";
        outer.detailsPath = item.path;
        
    	outer.applyDetails();

    	// Set before dialog 2 is shown.
    	outer.detailsRequested = true;    	
    	outer.prepareDetailsDialog();

        outer.showDialog(2);
    }
	
}

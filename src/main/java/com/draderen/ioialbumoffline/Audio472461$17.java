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

		outer.removeDialog(3);
    	Audio472461.access$5300(outer);  
    	
        outer.infoTitle = item.title;    
    	// With no track info, artist, album and year are blank.
    	if (track_info == null) {  
	        outer.infoArtist = "";
	        outer.infoAlbum = "";
	        outer.infoYear = "";
	    } else {
	        outer.infoArtist = track_info.artist;
	        outer.infoAlbum = track_info.album;
	        outer.infoYear = track_info.year;
	    }  
    	outer.infoComment = "";
        outer.infoPath = item.path;
        
    	Audio472461.access$5100(outer);

    	// Set before dialog 2 is shown.
    	outer.infoRequested = true;    	
    	Audio472461.access$5500(outer);

        outer.showDialog(2);
    }
	
}

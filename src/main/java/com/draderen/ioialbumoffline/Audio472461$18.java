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
		Audio472461.access$5300(outer);     	

		Audio472461.access$5500(outer);

        outer.infoTitle = item.title;    
        
        // no track info available
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
    	Audio472461.access$5100(outer);

        outer.infoRequested = true;
        outer.showDialog(2);
				
	}
	
}

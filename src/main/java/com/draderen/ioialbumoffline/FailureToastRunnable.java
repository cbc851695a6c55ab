/*
 * Runnable that removes dialog 3 from the given Audio472461 and shows a long toast saying track
 * info is unavailable.
 */
package com.draderen.ioialbumoffline;

import android.widget.Toast;

final class FailureToastRunnable implements Runnable {

	final Audio472461 outer;
	FailureToastRunnable(Audio472461 audio472461) {
	    outer = audio472461;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	      			
	}
	
}

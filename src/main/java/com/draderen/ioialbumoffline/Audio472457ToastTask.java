/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.draderen.ioialbumoffline;

import android.widget.Toast;

final class Audio472457ToastTask implements Runnable {
	final Audio472457 owner;

	Audio472457ToastTask(Audio472457 audio472457) {
		owner = audio472457;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

package com.draderen.ioialbumoffline;

/**
 * Shows the track with only title and description; artist, album, genre and comment are blank.
 */
final class Audio472457ShowTrackTask implements Runnable {
	final Audio472457 owner;
	final AudioItem item;

	Audio472457ShowTrackTask(Audio472457 audio472457, AudioItem audioItem) {
		owner = audio472457;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio472457.hideTrackInfoProgress(owner);
		// Here the dialog is prepared before the fields are assigned, unlike in the callback.
		Audio472457.prepareTrackDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio472457.showTrackDetails(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}

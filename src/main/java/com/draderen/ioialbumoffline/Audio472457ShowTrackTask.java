package com.draderen.ioialbumoffline;

/**
 * Shows the track with only title and path; artist, album, genre and comment are blank.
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
		owner.onTrackInfoFinished();
		// Here the dialog is prepared before the fields are assigned, unlike in the callback.
		owner.prepareDetailsDialog();
		owner.detailsTitle = item.title;
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsGenre = "";
		owner.detailsComment = "";
		owner.detailsPath = item.path;
		owner.applyDetails();
		owner.detailsRequested = true;
		owner.showDialog(2);
	}
}

/*
 * Fills the owner's details fields for one item from fetched track info, then dismisses dialog 3
 * and shows dialog 2.
 */
package com.draderen.ioialbumoffline;

final class Audio472457TrackInfoCallback implements TrackInfoCallback {
	final Audio472457 owner;
	final AudioItem item;

	Audio472457TrackInfoCallback(Audio472457 audio472457, AudioItem audioItem) {
		owner = audio472457;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.onTrackInfoFinished();
		owner.detailsTitle = item.title;
		// Null info blanks artist, album and genre, so the dialog still shows the title and path.
		if (trackInfo != null) {
			owner.detailsArtist = trackInfo.artist;
			owner.detailsAlbum = trackInfo.album;
			owner.detailsGenre = trackInfo.genre;
		} else {
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
			owner.detailsGenre = "";
		}
		owner.detailsComment = "";
		owner.detailsPath = item.path;
		owner.applyDetails();
		owner.detailsRequested = true;
		owner.prepareDetailsDialog();
		owner.showDialog(2);
	}
}

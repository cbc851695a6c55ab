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
		// Dialog 3 is removed before dialog 2 is shown at the end.
		owner.removeDialog(3);
		Audio472457.hideTrackInfoProgress(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audio472457.showTrackDetails(owner);
		// Set before showDialog so the dialog is built with this track's fields.
		owner.trackInfoReady = true;
		Audio472457.prepareTrackDialog(owner);
		owner.showDialog(2);
	}
}

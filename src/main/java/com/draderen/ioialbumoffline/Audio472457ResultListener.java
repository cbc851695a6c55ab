/*
 * Passes an audio result for one item on to its owner, and stores the error message only for error
 * codes -3 and -1.
 */
package com.draderen.ioialbumoffline;

final class Audio472457ResultListener implements DataListener {
	final Audio472457 owner;
	final AudioItem item;

	Audio472457ResultListener(Audio472457 audio472457, AudioItem audioItem) {
		owner = audio472457;
		item = audioItem;
	}

	@Override
	public final void onError(String errorMessage, int error) {
		if (error != -3 && error != -1) {
			return;
		}
		owner.errorMessage = errorMessage;
	}

	@Override
	public final void onResult(AudioResult audioResult) {
		owner.handleAudioResult(item, audioResult);
	}
}

/*
 * Binds a play request's callbacks to one track. onResult forwards the result with that track to
 * the outer object's handleAudioResult, and onError may set the outer object's errorMessage.
 */
package com.draderen.ioialbumoffline;

/**
 * Passes a data result for one item back to the outer screen.
 */
final class ItemDataListener implements DataListener {

	final Audio472461 outer;
	final AudioItem item;
	ItemDataListener(Audio472461 audio472461, AudioItem ai) {
	    outer = audio472461; item = ai;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		outer.handleAudioResult(item, result);
	}
	
	@Override
	public final void onError(String reason, int errorCode) {
		// Only codes -1 and -3 record the reason in errorMessage. All other codes are ignored.
		switch (errorCode) {
			case -3:					
			case -1:			
					// AudioService.fail calls onError before onResult(false), so errorMessage is
					// already set when handleAudioResult sees the failure.
					outer.errorMessage = reason;								
					return;				
			default:				
				return;
		}
	}		
	
}
